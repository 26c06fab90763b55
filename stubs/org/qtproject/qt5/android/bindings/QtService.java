// Stand-in for Qt for Android's QtService, which is part of the host app's Qt framework and is not
// to be had here. The real one loads the app's Qt libraries around an Android service; this one is
// a plain Service with only what MyService needs.
package org.qtproject.qt5.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QtService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
