package com.valdadex.util;

/**
 * A shift cipher keyed by a number that keeps a value's form: a String stays letters, a Number
 * stays digits, an Email keeps its '@' and '.' (its letters and digits are shifted). Every other
 * character is kept as it is; decrypt undoes encrypt with the same key.
 */
public class StringCipher {

    public static String encryptString(String value, int key) {
        return shift(value, key, true, false);
    }

    public static String decryptString(String value, int key) {
        return shift(value, -key, true, false);
    }

    public static String encryptNumber(String value, int key) {
        return shift(value, key, false, true);
    }

    public static String decryptNumber(String value, int key) {
        return shift(value, -key, false, true);
    }

    public static String encryptEmail(String value, int key) {
        return shift(value, key, true, true);
    }

    public static String decryptEmail(String value, int key) {
        return shift(value, -key, true, true);
    }

    private static String shift(String value, int key, boolean letters, boolean digits) {
        StringBuilder result = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (letters && c >= 'a' && c <= 'z') {
                result.append(rotate(c, 'a', 26, key));
            } else if (letters && c >= 'A' && c <= 'Z') {
                result.append(rotate(c, 'A', 26, key));
            } else if (digits && c >= '0' && c <= '9') {
                result.append(rotate(c, '0', 10, key));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    private static char rotate(char c, char first, int size, int key) {
        return (char) (first + Math.floorMod(c - first + key, size));
    }
}
