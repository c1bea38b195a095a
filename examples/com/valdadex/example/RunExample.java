package com.valdadex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdadex.stub.StubApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs LockTextActivity with Robolectric as its host, against the API server stand-in started on
 * 127.0.0.1: mvn -B -q test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        StubApiServer server = StubApiServer.start();
        System.setProperty("api.base.url", server.url());
        LockTextActivity activity = Robolectric.buildActivity(LockTextActivity.class).setup().get();
        for (int i = 0; i < 3000 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
