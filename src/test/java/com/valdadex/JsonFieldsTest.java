package com.valdadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class JsonFieldsTest {
    private final BayunCore core = new BayunCore(RuntimeEnvironment.getApplication());
    private Bundle result;
    private final Handler.Callback keep = message -> {
        result = message.getData();
        return true;
    };

    private static HashMap<String, String> map(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void encryptedFieldsKeepTheirFormAndDecryptBack() {
        HashMap<String, String> json = map("name", "Alice Smith", "empNo", "40721", "email", "alice.smith@corp.example", "team", "Sales");
        HashMap<String, String> format = map("name", "String", "empNo", "Number", "email", "Email");

        core.encryptJson(json, format, keep, keep);
        HashMap<?, ?> encrypted = (HashMap<?, ?>) result.getSerializable("encryptedJson");
        String name = (String) encrypted.get("name");
        String empNo = (String) encrypted.get("empNo");
        String email = (String) encrypted.get("email");
        assertNotEquals("Alice Smith", name);
        assertTrue(name.matches("[A-Za-z]{5} [A-Za-z]{5}"));
        assertNotEquals("40721", empNo);
        assertTrue(empNo.matches("[0-9]{5}"));
        assertNotEquals("alice.smith@corp.example", email);
        assertTrue(email.matches("[a-z0-9]{5}\\.[a-z0-9]{5}@[a-z0-9]{4}\\.[a-z0-9]{7}"));
        assertEquals("Sales", encrypted.get("team"));

        core.decryptJson(new HashMap<>((HashMap<String, String>) encrypted), format, keep, keep);
        assertEquals(json, result.getSerializable("decryptedJson"));
    }

    @Test
    public void missingInputsAreReportedByName() {
        HashMap<String, String> json = map("name", "Alice");
        core.encryptJson(new HashMap<>(), map("name", "String"), keep, keep);
        assertEquals("BayunErrorNoInputJSON", result.getString("BayunError"));
        core.decryptJson(json, new HashMap<>(), keep, keep);
        assertEquals("BayunErrorNoKeyFormatHashmap", result.getString("BayunError"));
        core.encryptJson(json, map("name", "String", "phone", "Number"), keep, keep);
        assertEquals("BayunErrorKeyNotFoundInJSON", result.getString("BayunError"));
    }
}
