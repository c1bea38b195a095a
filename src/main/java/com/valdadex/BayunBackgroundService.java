package com.valdadex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that BayunCore starts once the session is set up; it offers no binding.
 */
public class BayunBackgroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
