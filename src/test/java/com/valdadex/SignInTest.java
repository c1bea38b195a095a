package com.valdadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.valdadex.credentials.BasicBayunCredentials;
import com.valdadex.util.BayunUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SignInTest extends StandInTest {

    @Test
    public void startingTheLibrarySetsUpTheSessionAndStartsTheService() {
        assertNotNull(BayunCore.authManager);
        assertNotNull(BayunUtils.SecureStorage);
        // Building BayunCore in startLibrary has to be enough to queue the background service;
        // Robolectric records started services without running them.
        assertEquals(BayunBackgroundService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void firstEmployeeLinksTheAppAndBecomesAdmin() {
        assertFalse(BayunCore.isEmployeeActive());
        signInOk("alice", "secret1");
        assertEquals(BayunCore.BayunEmployeeStatusAdmin, BayunCore.employeeStatus());
        assertTrue(BayunCore.isEmployeeActive());
    }

    @Test
    public void returningEmployeeUnlocksItsAppKey() {
        signInOk("alice", "secret1");
        // signOut waits until auth_token is empty in the store, so the second sign-in starts from
        // a cleared store.
        signOut();
        assertFalse(BayunCore.isEmployeeActive());
        signInOk("alice", "secret1");
        assertTrue(BayunCore.isEmployeeActive());
    }

    @Test
    public void laterEmployeeOfTheCompanyIsApproved() {
        signInOk("alice", "secret1");
        signOut();
        signInOk("bob", "secret2");
        assertEquals(BayunCore.BayunEmployeeStatusApproved, BayunCore.employeeStatus());
    }

    @Test
    public void serverOutageAtSignInIsReportedOnce() {
        // Only the next POST /saltValues gets a bare 503 with no body; later requests are answered
        // normally.
        server.failNext("POST /saltValues", 503);
        List<String> reports = new CopyOnWriteArrayList<>();
        core.authenticateWithCredentials(activity, new BasicBayunCredentials("app1", company, "alice", "secret1"), null,
                message -> reports.add("success"), message -> reports.add(message.getData().getString("BayunError")));
        // A sign-in that went on without the salts would report a second time.
        long end = System.currentTimeMillis() + 2000;
        // The wait ends on a second report or after 2 seconds, so one report surviving the full
        // wait shows that exactly one callback ran.
        idleUntil(() -> reports.size() > 1 || System.currentTimeMillis() > end);
        assertEquals(List.of("BayunErrorSomethingWentWrong"), reports);
    }

    @Test
    public void credentialMistakesAreReportedByName() {
        // An empty password is reported under the null-credentials name.
        assertEquals("BayunErrorCredentialsCannotBeNull", signIn("alice", "", null).error);
        signInOk("alice", "secret1");
        signOut();
        assertEquals("BayunErrorInvalidCredential", signIn("alice", "wrong", null).error);
    }

    /** Signs alice in once, then has another app of hers set the passphrase. */
    private void setPassphrase(String passphrase) {
        signInOk("alice", "secret1");
        signOut();
        // Stores the hash of the passphrase salted with "authSalt", as the library would send it.
        // From then on, saltValues returns user salts and authenticate reports an active
        // passphrase.
        server.setPassphrase(company, "alice", "authSalt", "keySalt", BayunUtils.hashWithSalt(passphrase, "authSalt"));
    }

    @Test
    public void passphraseCallbackThenValidatePassphrase() {
        setPassphrase("open sesame");
        Result asked = new Result();
        // Passing asked.success as the passphrase callback makes the sign-in stop and ask. The
        // final success goes to a throwaway Result.
        core.authenticateWithCredentials(activity, new BasicBayunCredentials("app1", company, "alice", "secret1"),
                asked.success, new Result().success, asked.failure);
        assertNull(asked.await().error);

        assertEquals("BayunErrorInvalidPassphrase", call((ok, failed) -> core.validatePassphrase("open barley", ok, failed)).error);
        assertEquals("BayunErrorPassphraseCannotBeNull", call((ok, failed) -> core.validatePassphrase(null, ok, failed)).error);
        assertNull(call((ok, failed) -> core.validatePassphrase("open sesame", ok, failed)).error);
        assertTrue(BayunCore.isEmployeeActive());
    }

    private AlertDialog passphraseDialog(Result result) {
        core.authenticateWithCredentials(activity, new BasicBayunCredentials("app1", company, "alice", "secret1"),
                null, result.success, result.failure);
        // With no passphrase callback, the library shows its own dialog; this waits until
        // Robolectric has recorded one.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void passphraseDialogDoneChecksThePassphrase() {
        setPassphrase("open sesame");
        Result result = new Result();
        AlertDialog dialog = passphraseDialog(result);
        // The field is still empty, so the library shows a toast and keeps the dialog open.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter passphrase.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) shadowOf(dialog).getView()).setText("open sesame");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertNull(result.await().error);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void passphraseDialogCancelFailsTheSignIn() {
        setPassphrase("open sesame");
        Result result = new Result();
        AlertDialog dialog = passphraseDialog(result);
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals("BayunErrorAuthenticationFailed", result.await().error);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void changedPasswordReplacesTheOldOne() {
        signInOk("alice", "secret1");
        // The old password is checked by its hash, so "not it" is rejected by name and the stored
        // hash is left unchanged.
        assertEquals("BayunErrorInvalidPassword", call((ok, failed) -> core.changePassword("not it", "secret2", ok, failed)).error);
        assertNull(call((ok, failed) -> core.changePassword("secret1", "secret2", ok, failed)).error);
        signOut();

        assertEquals("BayunErrorInvalidCredential", signIn("alice", "secret1", null).error);
        signInOk("alice", "secret2");
        assertTrue(BayunCore.isEmployeeActive());
    }

    @Test
    public void signingOutPostsTheCountsAndClearsTheStore() throws Exception {
        signInOk("alice", "secret1");
        core.lockText("counted");
        signOut();
        assertEquals(1, server.statistics(company, "alice")[0]);
        assertEquals(BayunCore.BayunEmployeeStatusUnknown, BayunCore.employeeStatus());
        assertTrue(BayunUtils.SecureStorage.getString("companyKey").isEmpty());
    }
}
