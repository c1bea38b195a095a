package com.valdadex.http;

import com.valdadex.constants.RetrofitDefaults;
import com.valdadex.util.BayunUtils;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * Holds the shared Retrofit clients.
 */
public class RetrofitClients {

    /**
     * The token is read on every request, so a token stored after startup takes effect without
     * rebuilding the adapter.
     */
    public static final RequestInterceptor authInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            // Add headers.
            request.addHeader("auth_token", BayunUtils.SecureStorage.getString("auth_token"));
            request.addHeader("Accept-Language", "en-US,en;q=0.8");
        }
    };

    public static final RequestInterceptor languageInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            // Add headers.
            request.addHeader("Accept-Language", "en-US,en;q=0.8");
        }
    };

    /**
     * These adapters are built during class initialization. secureStorage must be ready before
     * authAdapter sends its first request.
     */
    public static final RestAdapter authAdapter = new RestAdapter.Builder()
            .setEndpoint(getBaseUrl())
            .setRequestInterceptor(authInterceptor)
            .setLogLevel(RetrofitDefaults.logLevel)
            .setErrorHandler(new ApiErrorHandler())
            .build();

    /**
     * defaultAdapter sends no auth_token and is used for calls that need no session.
     */
    public static final RestAdapter defaultAdapter = new RestAdapter.Builder()
            .setEndpoint(getBaseUrl())
            .setRequestInterceptor(languageInterceptor)
            .setLogLevel(RetrofitDefaults.logLevel)
            .setErrorHandler(new ApiErrorHandler())
            .build();

    /**
     * Public interface to get the default REST adapter.
     * @return REST adapter
     */
    public static RestAdapter getDefaultAdapter() {
        return defaultAdapter;
    }

    /**
     * Public interface to get the auth-enabled REST adapter.
     * @return REST adapter
     */
    public static RestAdapter getAuthAdapter() {
        return authAdapter;
    }

    /**
     * Get the base URL of the API: the system property api.base.url, else the API server's address.
     * @return API base URL.
     */
    public static String getBaseUrl() {
        String url = System.getProperty("api.base.url", "https://api.example");
        return url;
    }
}
