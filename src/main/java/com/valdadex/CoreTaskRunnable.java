/*
 * A stateless shared Runnable: each run refreshes the session credentials through
 * AuthSession.refreshCredentials, and getInstance returns the single instance.
 */
package com.valdadex;

final class CoreTaskRunnable implements Runnable {
    private static final CoreTaskRunnable INSTANCE = new CoreTaskRunnable();

    private CoreTaskRunnable() {
    }

    @Override
    public void run() {
        AuthSession.refreshCredentials();
    }

    public static Runnable getInstance() {
        return INSTANCE;
    }
}
