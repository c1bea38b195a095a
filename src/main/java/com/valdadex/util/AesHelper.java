package com.valdadex.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a raw key: mode 0 is CBC with the given iv, mode 1 is ECB (the iv is not used); both
 * with PKCS5 padding.
 */
public class AesHelper {

    public static byte[] encrypt(byte[] iv, byte[] key, byte[] data, int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        return process(Cipher.ENCRYPT_MODE, iv, key, data, mode);
    }

    public static byte[] decrypt(byte[] iv, byte[] key, byte[] data, int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        return process(Cipher.DECRYPT_MODE, iv, key, data, mode);
    }

    private static byte[] process(int direction, byte[] iv, byte[] key, byte[] data, int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher;
        if (mode == 0) {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(direction, keySpec, new IvParameterSpec(iv));
        } else {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(direction, keySpec);
        }
        return cipher.doFinal(data);
    }
}
