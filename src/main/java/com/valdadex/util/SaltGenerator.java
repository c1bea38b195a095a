package com.valdadex.util;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * New random salts for the password and key hashes.
 */
public class SaltGenerator {
    private static final SecureRandom random = new SecureRandom();

    /**
     * @return 16 random bytes in Base64
     */
    public static String generate() {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP);
    }
}
