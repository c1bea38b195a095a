package com.valdadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.valdadex.payload.EncryptedPayload;
import com.valdadex.payload.ThriftSerializer;
import com.valdadex.stub.StubApiServer;
import com.valdadex.util.BayunException;
import com.valdadex.util.BayunUtils;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

public class LockTest extends StandInTest {

    @Test
    public void textLocksAndUnlocksWithTheCompanyDefaults() throws Exception {
        signInOk("alice", "secret1");
        String locked = core.lockText("Meet at noon");
        assertNotEquals("Meet at noon", locked);
        assertEquals("Meet at noon", core.unlockText(locked));
    }

    @Test
    public void dataLocksAndUnlocks() throws Exception {
        signInOk("alice", "secret1");
        byte[] data = {0, 1, 2, (byte) 0xff, 42};
        byte[] locked = core.lockData(data);
        assertFalse(java.util.Arrays.equals(data, locked));
        assertArrayEquals(data, core.unlockData(locked));
    }

    @Test
    public void fileLocksAndUnlocksInPlace() throws Exception {
        signInOk("alice", "secret1");
        File file = File.createTempFile("report", ".txt");
        byte[] content = "quarterly figures".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);
        core.lockFile(file.getPath());
        assertFalse(java.util.Arrays.equals(content, Files.readAllBytes(file.toPath())));
        core.unlockFile(file.getPath());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));

        core.lockFile(file.getPath(), BayunCore.ENCRYPTION_POLICY_EMPLOYEE, null);
        assertEquals(BayunCore.ENCRYPTION_POLICY_EMPLOYEE, payload(Files.readAllBytes(file.toPath())).getPolicy());
        core.unlockFile(file.getPath());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));

        try {
            core.lockFile(file.getPath() + ".missing");
            fail("locked a missing file");
        } catch (BayunException e) {
            assertEquals("BayunErrorFileCannotBeNil", e.getMessage());
        }
    }

    private static EncryptedPayload payload(byte[] locked) throws Exception {
        return new ThriftSerializer().deserialize(locked);
    }

    @Test
    public void eachPolicyAndModeLocksAndUnlocks() throws Exception {
        String[] modes = {"CBC", "ECB", "CBC-HMAC"};
        int[] policies = {BayunCore.ENCRYPTION_POLICY_NONE, BayunCore.ENCRYPTION_POLICY_COMPANY, BayunCore.ENCRYPTION_POLICY_EMPLOYEE};
        for (int mode = 0; mode < modes.length; mode++) {
            server.setDefaults(company, modes[mode], "Company");
            signInOk("alice", "secret1");
            for (int policy : policies) {
                String locked = core.lockText("Policy " + policy, policy, null);
                EncryptedPayload payload = payload(Base64.decode(locked, Base64.DEFAULT));
                assertEquals(policy, payload.getPolicy());
                assertEquals(mode, payload.getMode());
                assertEquals("Policy " + policy, core.unlockText(locked));

                byte[] data = ("Data " + policy).getBytes(StandardCharsets.UTF_8);
                assertArrayEquals(data, core.unlockData(core.lockData(data, policy, null)));
            }
            signOut();
        }
    }

    @Test
    public void corruptedTextIsNotUnlocked() throws Exception {
        for (String mode : new String[]{"CBC", "CBC-HMAC"}) {
            server.setDefaults(company, mode, "Company");
            signInOk("alice", "secret1");
            EncryptedPayload payload = payload(Base64.decode(core.lockText("Meet at noon"), Base64.DEFAULT));
            payload.setData(java.util.Arrays.copyOf(payload.getData(), payload.getData().length - 1));
            try {
                core.unlockText(Base64.encodeToString(new ThriftSerializer().serialize(payload), Base64.DEFAULT));
                fail("unlocked corrupted text in " + mode);
            } catch (BayunException e) {
                assertEquals("BayunErrorDecryptionFailed", e.getMessage());
            }
            signOut();
        }
    }

    @Test
    public void textLockedInOneSessionUnlocksInALaterOne() throws Exception {
        signInOk("alice", "secret1");
        String forCompany = core.lockText("company note", BayunCore.ENCRYPTION_POLICY_COMPANY, null);
        String forEmployee = core.lockText("own note", BayunCore.ENCRYPTION_POLICY_EMPLOYEE, null);
        signOut();
        signInOk("alice", "secret1");
        assertEquals("company note", core.unlockText(forCompany));
        assertEquals("own note", core.unlockText(forEmployee));
    }

    private void assertRefused() {
        try {
            core.lockText("anything");
            fail("locked without a session");
        } catch (BayunException e) {
            assertEquals("BayunErrorUserInActive", e.getMessage());
        }
    }

    @Test
    public void lockingWithoutASessionIsRefused() {
        assertRefused();
        signInOk("alice", "secret1");
        signOut();
        assertRefused();
    }

    @Test
    public void usageCountsAreSyncedAndReset() throws Exception {
        signInOk("alice", "secret1");
        // Sign-in syncs at once; the test counts after that sync is answered.
        idleUntil(() -> BayunUtils.SecureStorage.getDouble("last_stats_sync_time", 0) > 0);
        String locked = core.lockText("one");
        // What is counted while a sync is on its way stays for the next sync.
        BayunCore.authManager.syncStatistics("");
        core.unlockText(locked);
        core.lockData(new byte[]{1});
        idleUntil(() -> BayunUtils.SecureStorage.getInt("EncryptionCount", -1) < 2);
        assertEquals(1, BayunUtils.SecureStorage.getInt("EncryptionCount", -1));
        assertEquals(1, server.statistics(company, "alice")[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(StubApiServer.STATS_SYNC_MINUTES));
        idleUntil(() -> server.statistics(company, "alice")[0] == 2);
        assertEquals(1, server.statistics(company, "alice")[1]);
        idleUntil(() -> BayunUtils.SecureStorage.getInt("EncryptionCount", -1) == 0);
        assertEquals(0, BayunUtils.SecureStorage.getInt("DecryptionCount", -1));
    }

    @Test
    public void keysAreFetchedAgainBeforeTheyExpire() {
        signInOk("alice", "secret1");
        int fetches = server.lockBoxFetches(company, "alice");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StubApiServer.LOCKBOX_LIFETIME));
        idleUntil(() -> server.lockBoxFetches(company, "alice") > fetches);
    }
}
