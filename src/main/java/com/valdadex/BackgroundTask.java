/*
 * Fetches employee keys through a new AuthSession on an AsyncTask worker thread; the string
 * parameters are never read.
 */
package com.valdadex;

import android.os.AsyncTask;

class BackgroundTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        AuthSession authSession = new AuthSession();
        authSession.fetchEmployeeKeys();
        return null;
    }
}
