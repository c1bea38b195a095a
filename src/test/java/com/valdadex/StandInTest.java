package com.valdadex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valdadex.credentials.BasicBayunCredentials;
import com.valdadex.stub.StubApiServer;
import com.valdadex.util.BayunUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Runs the library in a Robolectric activity against the API server stand-in on 127.0.0.1. Each
 * test gets a company of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    static StubApiServer server;
    private static int companies;

    Activity activity;
    BayunCore core;
    String company;

    @Before
    public void startLibrary() throws IOException {
        if (server == null) {
            // One server serves every test and its URL property is set once; later tests reuse
            // both, which is why each test gets a new company.
            server = StubApiServer.start();
            System.setProperty("api.base.url", server.url());
        }
        // The sync schedule is static: a test starts without the one an earlier test left.
        new SyncScheduler().cancelSync();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        core = new BayunCore(activity);
        // A company name no earlier test has used, so the shared server's records don't collide.
        company = "Company" + ++companies;
    }

    /** Idles the main looper, where Retrofit and AsyncTask deliver, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        // At most 3000 rounds with a 5 ms sleep each, about 15 s, so background HTTP threads have
        // time to answer.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked again because the loop also stops when its rounds run out.
        if (!condition.getAsBoolean()) {
            fail("timed out waiting for the library");
        }
    }

    Result signIn(String employee, String password, Handler.Callback passphrase) {
        Result result = new Result();
        core.authenticateWithCredentials(activity, new BasicBayunCredentials("app1", company, employee, password), passphrase, result.success, result.failure);
        return result.await();
    }

    void signInOk(String employee, String password) {
        assertNull(signIn(employee, password, null).error);
    }

    /** A library call that reports through a success and a failure callback. */
    interface Call {
        void run(Handler.Callback success, Handler.Callback failure);
    }

    static Result call(Call call) {
        Result result = new Result();
        call.run(result.success, result.failure);
        return result.await();
    }

    /** Signs out as an app switching users would, and waits until the store is cleared. */
    void signOut() {
        core.deauthenticate();
        // An empty auth_token is the sign that sign-out has finished clearing the store.
        idleUntil(() -> BayunUtils.SecureStorage.getString("auth_token").isEmpty());
    }

    /** The outcome of one call: its success or failure callback, with the error name of a failure. */
    static final class Result {
        volatile boolean done;
        volatile String error;
        volatile Bundle data;
        final Handler.Callback success = message -> finish(message, null);
        /**
         * A failure carries its error name under BayunError in the message data; a success leaves
         * error null.
         */
        final Handler.Callback failure = message -> finish(message, message.getData().getString("BayunError"));

        private boolean finish(Message message, String error) {
            // A null message is allowed and leaves data null.
            this.data = message == null ? null : message.getData();
            this.error = error;
            done = true;
            // Returning true tells the Handler the message was handled.
            return true;
        }

        Result await() {
            idleUntil(() -> done);
            return this;
        }
    }
}
