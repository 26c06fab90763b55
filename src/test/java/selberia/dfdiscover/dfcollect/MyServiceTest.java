/*
 * Robolectric tests for MyService, driven through its static start and stop helpers and its
 * lifecycle callbacks. Before each test an HTTPS MockWebServer starts with a certificate held for
 * localhost, and it shuts down after. removeTask starts the service from the intent that
 * startMyService recorded and then removes the task. The tests check the logout request the server
 * receives, that failed logouts leave no trace, and the text the service writes to a file in
 * external storage.
 */
package selberia.dfdiscover.dfcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private static final String JWT = "jwt-of-the-session";
    /**
     * The localhost subject alternative name lets a client that trusts this certificate's PEM pass
     * hostname checks against url().
     */
    private final HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private final MockWebServer server = new MockWebServer();
    private Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server must use HTTPS before start(); false turns off proxy tunnelling.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private String url(String protocol) {
        return protocol + "localhost:" + server.getPort() + "/api";
    }

    private File record() {
        // The service writes its failure text to this file, as logoutWithoutAnIntentIsRecorded
        // shows.
        return new File(Environment.getExternalStorageDirectory(), "test.txt");
    }

    /** Starts MyService as the Qt side does, removes the app's task and checks that the service stopped itself. */
    private void removeTask(String pem, String url) {
        MyService.startMyService(app, pem, JWT, url);
        // The service is built from the intent startMyService recorded, so it gets the same
        // extras, delivered with start id 1.
        MyService service = Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startMyServiceStartsItWithTheExtras() {
        MyService.startMyService(app, "the-pem", JWT, "https://example.test");
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), intent.getComponent().getClassName());
        assertEquals("the-pem", intent.getStringExtra("m_pem"));
        assertEquals(JWT, intent.getStringExtra("m_jwt"));
        assertEquals("https://example.test", intent.getStringExtra("m_url"));
        MyService service = Robolectric.buildService(MyService.class, intent).create().get();
        // START_REDELIVER_INTENT makes the system deliver the same intent, with its extras, again
        // if the service is restarted.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(intent, 0, 1));
    }

    @Test
    public void taskRemovedSendsLogoutTrustingThePemThenStops() throws Exception {
        server.enqueue(new MockResponse());
        removeTask(localhost.certificatePem(), url("https://"));
        // Waits at most one second for a request.
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("GET /api/logout HTTP/1.1", request.getRequestLine());
        assertEquals("Bearer " + JWT, request.getHeader("Authorization"));
        assertEquals("DFcollect", request.getHeader("From"));
        assertEquals("application/json", request.getHeader("Content-Type"));
    }

    @Test
    public void failedLogoutsSendNothingThrowNothingAndStillStop() {
        // This certificate also names localhost but is not the one the server holds, so only trust
        // fails.
        String stranger = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build().certificatePem();
        removeTask(stranger, url("https://"));
        // No scheme, then plain HTTP against the HTTPS server.
        removeTask(localhost.certificatePem(), url(""));
        removeTask(localhost.certificatePem(), url("http://"));
        assertEquals(0, server.getRequestCount());
        // None of these failures writes the file.
        assertFalse(record().exists());
    }

    @Test
    public void logoutWithoutAnIntentIsRecorded() throws Exception {
        // Checking startsWith on the result shows the earlier text is replaced, not appended to.
        Files.write(record().toPath(), "an earlier record".getBytes());
        // Built without an intent, so the service has no pem, jwt or url extras.
        MyService service = Robolectric.buildService(MyService.class).create().get();
        service.onStartCommand(null, 0, 2);
        service.onTaskRemoved(null);
        String written = new String(Files.readAllBytes(record().toPath()));
        assertTrue(written, written.startsWith("Thread fail: java.lang.NullPointerException"));
    }

    @Test
    public void stopMyServiceAsksToStopIt() {
        MyService.stopMyService(app);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
