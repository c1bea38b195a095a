package com.valdadex.example;

import android.app.Activity;
import android.os.Bundle;

import com.valdadex.BayunCore;
import com.valdadex.credentials.BasicBayunCredentials;
import com.valdadex.util.BayunException;

/**
 * The short example: creates BayunCore, signs in, locks a text, unlocks it, prints both and
 * finishes.
 */
public class LockTextActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BayunCore core = new BayunCore(this);
        BasicBayunCredentials credentials = new BasicBayunCredentials("exampleApp", "Example Company", "alice", "example password");
        core.authenticateWithCredentials(this, credentials, null, message -> {
            try {
                String locked = core.lockText("Hello from the example");
                System.out.println("locked:\n" + locked);
                System.out.println("unlocked: " + core.unlockText(locked));
            } catch (BayunException e) {
                System.out.println("lock failed: " + e.getMessage());
            }
            finish();
            return true;
        }, message -> {
            System.out.println("sign-in failed: " + message.getData().getString("BayunError"));
            finish();
            return true;
        });
    }
}
