/*
 * Sends a logout request to a server over HTTPS when the app's task is removed, from an Android
 * service built on Qt's service binding. startMyService puts a PEM bundle of CA certificates, a
 * bearer token and a base URL into the start intent, and onStartCommand keeps that intent.
 * sendLogout reads the three extras again on each call, builds a TLS context that checks the
 * server against the PEM certificates instead of the system store, and sends a GET request to the
 * logout path. onTaskRemoved runs sendLogout on a new thread, waits five seconds, then stops the
 * service, and onDestroy ends the whole process.
 */
package selberia.dfdiscover.dfcollect;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.qtproject.qt5.android.bindings.QtService;

public class MyService extends QtService  {
        /**
         * These three fields hold copies of the extras from the latest intent. sendLogout fills
         * them on each call.
         */
        public String m_pem;
        public String m_url;
        public String m_jwt;
        /**
         * This is null until the first onStartCommand. If sendLogout runs before that, it throws a
         * NullPointerException outside its try block.
         */
        private Intent m_intent;

        /**
         * Overwrites test.txt in the external storage root with the data, encoded in the platform
         * default charset. IO errors are logged and not rethrown.
         */
        public void writeToFile(String data) {
            try {
                File file = new File(Environment.getExternalStorageDirectory(), "test.txt");
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    fileOutputStream.write(data.getBytes());
                    fileOutputStream.flush();
                }
            } catch (IOException e) {
                Log.i("Write E:", "" + e);
                e.printStackTrace();
            }
        }

        public void sendLogout(String reason) {
            // A missing extra yields null. A null m_pem then fails inside the try at getBytes and
            // is caught there. A non-String extra throws ClassCastException before the try.
            m_pem = (String)this.m_intent.getExtras().get("m_pem");
            m_jwt = (String)this.m_intent.getExtras().get("m_jwt");
            m_url = (String)this.m_intent.getExtras().get("m_url");

            HttpsURLConnection urlConnection = null;
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // generateCertificates reads every certificate concatenated in the PEM text, not
                // just the first.
                InputStream caInput = new BufferedInputStream(new ByteArrayInputStream(m_pem.getBytes(StandardCharsets.UTF_8)));

                // Create a KeyStore containing our trusted CAs.
                Collection<? extends java.security.cert.Certificate> certificates = cf.generateCertificates(caInput);
                KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

                // Loading with nulls creates an empty keystore. setCertificateEntry throws
                // KeyStoreException on a keystore that was never loaded.
                keystore.load(null, null);
                int i = 0;

                for (java.security.cert.Certificate certificate: certificates) {
                    // The counter keeps aliases distinct: three certificates become ca0, ca1 and
                    // ca2. A repeated alias would replace the earlier entry.
                    String certificateAlias = "ca" + Integer.toString(i++);
                    keystore.setCertificateEntry(certificateAlias, certificate);
                }

                // Create a TrustManager that trusts the CAs in our KeyStore.
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);

                tmf.init(keystore);

                // Create an SSLContext that uses our TrustManager.
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                // The null key managers mean no client certificate is offered. The null random
                // source selects the default.
                sslContext.init(null, tmf.getTrustManagers(), null);

                URL url = new URL(m_url + "/logout");
                String bearerAuth = "Bearer " + m_jwt;

                urlConnection = (HttpsURLConnection) url.openConnection();
                // Redirects are not followed, so the bearer token is sent only to this exact URL.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", bearerAuth);
                urlConnection.setRequestProperty("From", "DFcollect");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // This timeout applies only to connecting. No read timeout is set, so the platform
                // default governs the response wait.
                urlConnection.setConnectTimeout(30000);

                // The socket factory must be set before connect, or the pinned trust managers
                // would not apply.
                urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                urlConnection.connect();
                // Asking for the status code makes the request complete and blocks until a
                // response arrives. The code itself is discarded.
                urlConnection.getResponseCode();

                caInput.close();

            } catch ( MalformedURLException e ) {
                e.printStackTrace();
            } catch ( IOException e ) {
                e.printStackTrace();
            } catch ( Exception e ) {

            }finally{
                // This runs on every path, so the connection is released even after an exception.
                if ( urlConnection != null ) {
                    urlConnection.disconnect();
                }
            }
        }

        /*
        * Request application to create Service instance
        *
        */
        @Override
        public void onCreate() {
            super.onCreate();
        }

        /*
        * Request application to process the given intent
        * @intent: intent containing relevant data for Service
        * @flags:
        * @startid: integer ID of this request
        *
        */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // sendLogout takes its server details from this intent each time, replacing whatever
            // the fields held. Android hands this intent back when it restarts the service.
            m_intent = intent;
            return START_REDELIVER_INTENT;
        }

        /*
        * Request to terminate task
        * @rootIntent: intent contains the component name and other data for the destroyed task
        *
        */
        @Override
        public void onTaskRemoved(Intent rootIntent) {
            super.onTaskRemoved(rootIntent);
            // The request runs off the main thread because Android forbids network calls on the
            // main thread. Failures are recorded through writeToFile.
            Runnable r = new Runnable() {
               public void run() {
                  try {
                      sendLogout("");
                  } catch (Exception e) {
                      writeToFile("Thread fail: " + e);
                  }

                  Thread.currentThread().interrupt();
               }
            };

            Thread mythread = new Thread(r);
            mythread.start();
            try {
                // The sleep gives the request at most five seconds; it does not wait for the
                // thread to finish. Since connecting alone may take up to 30 seconds, stopSelf can
                // trigger onDestroy while the request is still running.
                Thread.sleep(5000);
            } catch ( Exception e ) {
            }

            stopSelf();
        }

        /*
        * Request to destroy Service
        *
        */
        @Override
        public void onDestroy() {
            super.onDestroy();
            // Exiting here kills the process, including any logout thread still in progress.
            System.exit(0);
        }

        /**
         * These extra keys must match the ones sendLogout reads from the intent.
         */
        public static void startMyService(Context context, String _m_pem, String _m_jwt, String _m_url) {
            Intent starter = new Intent(context, MyService.class);
            starter.putExtra("m_pem", _m_pem);
            starter.putExtra("m_jwt", _m_jwt);
            starter.putExtra("m_url", _m_url);
            context.startService(starter);
        }

        /**
         * Stopping the service leads to onDestroy, which exits the process.
         */
        public static void stopMyService(Context context) {
            Intent intent = new Intent(context, MyService.class);
            context.stopService(intent);
        }

        public native void firstNativeFunction(double x, double y, String word, float u, int v);
        public native void secondNativeFunction(int value);
}
