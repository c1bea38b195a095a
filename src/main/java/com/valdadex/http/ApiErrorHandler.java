/*
 * Retrofit calls handleError for each failed request. The handler maps the HTTP status to a user
 * message, shows it through BayunPopup on the main thread, and returns the original RetrofitError
 * so callers still receive the failure. Statuses 401, 403 and 400 show no message, and a failure
 * with no response gets the generic connect message.
 */
package com.valdadex.http;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valdadex.util.BayunPopup;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles REST errors and exceptions in a consistent manner.
 */
public class ApiErrorHandler implements ErrorHandler {

    /**
     * Bound to the main looper, so the popups run on the UI thread whatever thread Retrofit calls
     * handleError on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public Throwable handleError(RetrofitError cause) {
        final Response response = cause.getResponse();
        if (response != null) {
            switch (response.getStatus()) {
                case 401: // Unauthorized
                case 403: // Forbidden
                    break;
                case 400:
                    mainHandler.post(new Runnable() {
                        public void run() {
                        }
                    });
                    break;
                case 500: // Server Error
                    mainHandler.post(new Runnable() {
                        public void run() {
                            BayunPopup.showMessage("Something unexpected happened on server.Please try again later.", Toast.LENGTH_SHORT);
                        }
                    });
                    break;
                // These negative values match only when getStatus returns exactly -1009 or -1001.
                case -1009: // No Internet Connection
                    mainHandler.post(new Runnable() {
                        public void run() {
                            BayunPopup.showMessage("Internet connection appears to be offline.", Toast.LENGTH_SHORT);
                        }
                    });
                    break;
                case -1001: // Timeout
                    mainHandler.post(new Runnable() {
                        public void run() {
                            BayunPopup.showMessage("Sorry, we could not contact the server. Please try again.", Toast.LENGTH_SHORT);
                        }
                    });
                    break;
                // Any other status, for example 404 or 502, gets the generic connect message.
                default:
                    mainHandler.post(new Runnable() {
                        public void run() {
                            BayunPopup.showMessage("Could not connect to the server. Please try again.", Toast.LENGTH_SHORT);
                        }
                    });
            }
        }
        else
        {
            // A RetrofitError with no response, as on a network failure, gets the same generic
            // message as the default case.
            mainHandler.post(new Runnable() {
                public void run() {
                    BayunPopup.showMessage("Could not connect to the server. Please try again.", Toast.LENGTH_SHORT);
                }
            });
        }
        // Returning cause unchanged means the caller sees the same error that Retrofit reported.
        return cause;
    }
}
