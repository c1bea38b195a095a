/*
 * Holds the cryptographic primitives behind the SDK. encryptPayload resolves a policy to a master
 * key and key id from KeyStorage and SecureStorage, derives a 32-character AES key with
 * HMAC-SHA256, and encrypts in CBC-HMAC, CBC or ECB mode. It wraps the result with policy, mode,
 * key id and IV in a Thrift EncryptedPayload, and decryptPayload reads those fields back to pick
 * the same key and mode. The RSA methods process Base64 keys and data in fixed-size chunks, the
 * Base64 AES helpers unwrap stored private keys, and encryptFields and decryptFields transform
 * selected HashMap values with StringCipher and answer through Handler.Callback. The class keeps
 * no fields, so each call stands alone.
 */
package com.valdadex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.valdadex.payload.EncryptedPayload;
import com.valdadex.payload.ThriftSerializer;
import com.valdadex.util.AesHelper;
import com.valdadex.util.BayunException;
import com.valdadex.util.BayunUtils;
import com.valdadex.util.KeyStorage;
import com.valdadex.util.StringCipher;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.thrift.TException;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

class CryptoHelper {

    /**
     * Resolves the policy before choosing keys: when is_encryption_enabled is false or absent
     * every request becomes ENCRYPTION_POLICY_NONE, and only after that is
     * ENCRYPTION_POLICY_DEFAULT replaced by the stored default (0 when absent). For example, a
     * COMPANY request with encryption disabled stores the plaintext unchanged inside the payload.
     */
    byte[] encryptPayload(byte[] plaintext, int policy, int cipherMode, String publicKeyId) throws BayunException {
        // Sixteen zero bytes, kept as the IV for every mode except CBC, which replaces it with a
        // generated one.
        byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        String roleMasterKey = null;
        String key = null;
        String sequence = null;

        boolean isEncryptionEnabled = BayunUtils.SecureStorage.getBoolean("is_encryption_enabled", false);
        if (!isEncryptionEnabled) {
            policy = BayunCore.ENCRYPTION_POLICY_NONE;
        }

        if (BayunCore.ENCRYPTION_POLICY_DEFAULT == policy) {
            policy = BayunUtils.SecureStorage.getInt("default_encryption_policy", 0);
        }

        byte[] ciphertext;

        // NONE still produces a serialized payload, so callers always get the Thrift envelope
        // back.
        if (BayunCore.ENCRYPTION_POLICY_NONE == policy) {
            ciphertext = plaintext;
        } else {
            KeyStorage keyStorage = new KeyStorage();

            // Each policy pairs a master key with the identifier hashed under it. A policy outside
            // these three leaves both null, deriveHmacKey then returns null, and the exception
            // this causes in the try below surfaces as BayunErrorEncryptionFailed.
            if (BayunCore.ENCRYPTION_POLICY_COMPANY == policy) {
                roleMasterKey = keyStorage.getCompanyKey();
                key = BayunUtils.SecureStorage.getString("server_compnay_id");
            } else if (BayunCore.ENCRYPTION_POLICY_EMPLOYEE == policy) {
                roleMasterKey = keyStorage.getEmployeeKey();
                key = BayunUtils.SecureStorage.getString("server_employee_id");
            } else if (BayunCore.ENCRYPTION_POLICY_GROUP == policy) {
                roleMasterKey = keyStorage.getGroupKey(publicKeyId);
                key = publicKeyId;
            }

            String encryptionKey = deriveHmacKey(roleMasterKey, key);

            try {
                // CBC_HMAC requires the key id to be a decimal long, because the second key is
                // derived from the id plus one; for example, id "41" gives an HMAC over "42". A
                // non-numeric id throws NumberFormatException and is reported as
                // BayunErrorEncryptionFailed.
                if (BayunCore.ENCRYPTION_MODE_CBC_HMAC == cipherMode) {
                    sequence = key;
                    long nextSequenceLong = Long.parseLong(sequence) + 1;
                    String nextSequence = "" + nextSequenceLong;
                    String ivKey = deriveHmacKey(roleMasterKey, nextSequence);
                    ciphertext = aesEncrypt(plaintext, encryptionKey, ivKey);
                } else if (BayunCore.ENCRYPTION_MODE_CBC == cipherMode) {
                    // A fresh IV for each call, stored in the payload so decryptPayload can read
                    // it back.
                    iv = BayunUtils.generateIv();
                    ciphertext = AesHelper.encrypt(iv, encryptionKey.getBytes("UTF-8"), plaintext, cipherMode);
                } else {
                    // Any other mode value is encrypted as ECB, while payload.mode below still
                    // records the value passed in.
                    ciphertext = AesHelper.encrypt(iv, encryptionKey.getBytes("UTF-8"), plaintext, BayunCore.ENCRYPTION_MODE_ECB);
                }
            } catch (Exception e) {
                throw new BayunException("BayunErrorEncryptionFailed");
            }
        }

        EncryptedPayload payload = new EncryptedPayload();
        // Version is fixed at 1; keyId is whatever publicKeyId was passed, null for the default
        // entry points, and decryptPayload reads it only for the group policy.
        payload.version = 1;
        payload.data = ByteBuffer.wrap(ciphertext);
        payload.policy = policy;
        payload.mode = cipherMode;
        payload.keyId = publicKeyId;
        if (iv != null) {
            payload.iv = ByteBuffer.wrap(iv);
        }

        ThriftSerializer serializer = new ThriftSerializer();
        byte[] serializedPayload = new byte[0];
        // A serialization failure is only printed, and the empty array created above is returned
        // instead of an exception.
        try {
            serializedPayload = serializer.serialize(payload);
        } catch (TException e) {
            e.printStackTrace();
        }

        return serializedPayload;
    }

    /**
     * Rebuilds the encryption key from the stored policy and, for groups, the stored key id, so
     * the same KeyStorage and SecureStorage values must be present as when encrypting.
     */
    byte[] decryptPayload(byte[] serializedPayload) throws BayunException {
        ThriftSerializer serializer = new ThriftSerializer();
        KeyStorage keyStorage = new KeyStorage();
        String roleMasterKey = null;
        String key = null;
        String sequence = null;
        byte[] plaintext = null;
        byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        EncryptedPayload payload;
        // Input that is not a valid payload is returned unchanged, which lets data never wrapped
        // by encryptPayload pass through.
        try {
            payload = serializer.deserialize(serializedPayload);
        } catch (TException e) {
            e.printStackTrace();
            return serializedPayload;
        }

        byte[] ciphertext = payload.getData();
        int policy = payload.getPolicy();
        int cipherMode = payload.getMode();
        String publicKeyId = payload.getKeyId();

        // NONE returns the stored data without touching any key.
        if (policy == BayunCore.ENCRYPTION_POLICY_NONE) {
            return payload.getData();
        } else if (policy == BayunCore.ENCRYPTION_POLICY_COMPANY) {
            roleMasterKey = keyStorage.getCompanyKey();
            key = BayunUtils.SecureStorage.getString("server_compnay_id");
        } else if (policy == BayunCore.ENCRYPTION_POLICY_EMPLOYEE) {
            roleMasterKey = keyStorage.getEmployeeKey();
            key = BayunUtils.SecureStorage.getString("server_employee_id");
        } else if (policy == BayunCore.ENCRYPTION_POLICY_GROUP) {
            roleMasterKey = keyStorage.getGroupKey(publicKeyId);
            key = publicKeyId;
        }

        String encryptionKey = deriveHmacKey(roleMasterKey, key);

        try {
            // Mirrors the encryption branches; every mode except CBC uses the zero IV, and the
            // stored mode value goes straight to AesHelper.decrypt.
            if (cipherMode == BayunCore.ENCRYPTION_MODE_CBC_HMAC) {
                sequence = key;
                long nextSequenceLong = Long.parseLong(sequence) + 1;
                String nextSequence = "" + nextSequenceLong;
                String ivKey = deriveHmacKey(roleMasterKey, nextSequence);
                plaintext = aesDecrypt(ciphertext, encryptionKey, ivKey);
            } else {
                if(cipherMode == BayunCore.ENCRYPTION_MODE_CBC) {
                    iv = payload.getIv();
                }
                plaintext = AesHelper.decrypt(iv, encryptionKey.getBytes("UTF-8"), ciphertext, cipherMode);
            }
        } catch (Exception e) {
            throw new BayunException("BayunErrorDecryptionFailed");
        }

        return plaintext;
    }

    /**
     * Computes HMAC-SHA256 of message keyed by key, both encoded with the platform default
     * charset, and Base64-encodes the 32-byte MAC into 44 characters plus a trailing newline under
     * DEFAULT. Keeping the first 32 characters gives an ASCII string whose UTF-8 bytes form a
     * 32-byte AES-256 key. Any exception, such as a null key or message, is printed and null is
     * returned.
     */
    private String deriveHmacKey(String key, String message) {
        String result = null;

        try {
            Mac sha256Hmac;
            sha256Hmac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256Hmac.init(secretKey);
            byte[] mac_data = sha256Hmac.doFinal(message.getBytes());
            result = Base64.encodeToString(mac_data, Base64.DEFAULT);
            result = result.substring(0, 32);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Encrypts in JNCryptor's AES-256 format using the two strings as raw keys: key is the
     * encryption key and ivKey fills the library's second, HMAC-key position. An encoding or
     * cryptor failure is printed and null is returned.
     */
    private byte[] aesEncrypt(byte[] plaintext, String key, String ivKey) {
        JNCryptor cryptor = new AES256JNCryptor();
        byte[] ciphertext = null;
        try {
            byte[] keyData = key.getBytes("UTF-8");
            SecretKeySpec aesKeySpec = new SecretKeySpec(keyData, 0, keyData.length, "AES");

            byte[] ivKeyData = ivKey.getBytes("UTF-8");
            SecretKeySpec aesIvKeySpec = new SecretKeySpec(ivKeyData, 0, ivKeyData.length, "AES");
            ciphertext = cryptor.encryptData(plaintext, aesKeySpec, aesIvKeySpec);
        } catch (UnsupportedEncodingException | CryptorException e) {
            e.printStackTrace();
        }
        return ciphertext;
    }

    /**
     * A CryptorException, such as an HMAC mismatch, is not caught here and propagates to
     * decryptPayload.
     */
    private byte[] aesDecrypt(byte[] ciphertext, String key, String ivKey) throws CryptorException {
        JNCryptor cryptor = new AES256JNCryptor();
        byte[] plaintext = null;
        try {
            byte[] keyData = key.getBytes("UTF-8");
            SecretKeySpec aesKeySpec = new SecretKeySpec(keyData, 0, keyData.length, "AES");

            byte[] ivKeyData = ivKey.getBytes("UTF-8");
            SecretKeySpec aesIvKeySpec = new SecretKeySpec(ivKeyData, 0, ivKeyData.length, "AES");
            plaintext = cryptor.decryptData(ciphertext, aesKeySpec, aesIvKeySpec);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return plaintext;
    }

    /**
     * Decodes Base64 text and decrypts it with AesHelper in mode 0, using the zero IV and the
     * UTF-8 bytes of encryptionKey directly as the AES key; any failure, including a null
     * argument, yields null.
     */
    String decryptFromBase64(String encryptedBase64, String encryptionKey) {
        String plaintext = null;
        byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        try {
            byte[] derivedKeyData = encryptionKey.getBytes("UTF-8");
            byte[] encryptedBytes = Base64.decode(encryptedBase64.getBytes("UTF-8"), Base64.DEFAULT);

            byte[] plaintextBytes = AesHelper.decrypt(iv, derivedKeyData, encryptedBytes, 0);

            plaintext = new String(plaintextBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return plaintext;
    }

    /**
     * Static counterpart of decryptFromBase64 with the same zero IV and mode 0; NO_WRAP keeps the
     * Base64 output on one line, and any failure yields null.
     */
    static String encryptToBase64(String plaintext, String encryptionKey) {
        String ciphertext = null;

        try {
            byte[] derivedKeyData = encryptionKey.getBytes("UTF-8");
            byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            ciphertext = Base64.encodeToString(AesHelper.encrypt(iv, derivedKeyData, plaintext.getBytes("UTF-8"), 0), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ciphertext;
    }

    /**
     * Loads a Base64 PKCS#8 private key through the BC provider and decrypts the Base64 ciphertext
     * in 128-byte blocks, the block size a 1024-bit RSA key produces. The joined output is UTF-8
     * decoded and trimmed at both ends; any failure leaves the result null.
     */
    String rsaDecrypt(String ciphertext, String privateKey) {
        byte[] ciphertextData = null;
        try {
            byte[] privateKeyData = Base64.decode(privateKey, Base64.DEFAULT);
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyData);
            KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
            PrivateKey rsaPrivateKey = kf.generatePrivate(privateKeySpec);

            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey);

            byte [] ciphertextRawData = Base64.decode(ciphertext, Base64.DEFAULT);
            ciphertextData = rsaProcessChunks(ciphertextRawData, Cipher.DECRYPT_MODE, privateKey, rsaCipher);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String responseString = null;
        try {
            if (ciphertextData != null) {
                responseString = new String(ciphertextData, "UTF-8").trim();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return responseString;
    }

    /**
     * Loads a Base64 X.509 public key, encrypts the UTF-8 plaintext in 100-byte chunks, each below
     * the 117-byte PKCS#1 v1.5 limit of a 1024-bit key, and returns the joined blocks as
     * single-line Base64, or null on any failure.
     */
    String rsaEncrypt(String plaintext, String publicKey) {
        byte[] anyPublicKeyData = null;

        try {
            byte[] publicKeyData = Base64.decode(publicKey, Base64.DEFAULT);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyData);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey rsaPublicKey = kf.generatePublic(publicKeySpec);
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);

            byte[] plaintextData = plaintext.getBytes("UTF-8");
            anyPublicKeyData = rsaProcessChunks(plaintextData, Cipher.ENCRYPT_MODE, publicKey, rsaCipher);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String responseString = null;
        if (anyPublicKeyData != null) {
            responseString = Base64.encodeToString(anyPublicKeyData, Base64.NO_WRAP);
        }
        return responseString;
    }

    /**
     * Derives the AES key with BayunUtils.deriveKey, passing salt before companyKey, then decrypts
     * the Base64 private key with it; a null from decryptFromBase64 is returned as is.
     */
    String decryptPrivateKey(String cipherText, String algorithm, String companyKey, String salt) {
        String plainText;
        String encryptionKey = BayunUtils.deriveKey(algorithm, salt, companyKey);
        plainText = decryptFromBase64(cipherText, encryptionKey);
        return plainText;
    }

    /**
     * Splits inputData into blockSize pieces, runs each through rsaCipher.doFinal separately and
     * joins the outputs. For 250 bytes in encrypt mode, bytes 0 to 99 are processed at index 100
     * and bytes 100 to 199 at index 200, and a buffer sized to the last 50 bytes is processed
     * after the loop, giving three blocks. Empty input skips the loop and processes one
     * zero-filled buffer of blockSize bytes.
     */
    private byte[] rsaProcessChunks(byte[] inputData, int mode, String anyKey, Cipher rsaCipher) throws IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException {
        byte[] plaintextData;
        byte[] tempData = new byte[0];
        byte[] finalData = new byte[0];
        int blockSize = (mode == Cipher.ENCRYPT_MODE)? 100 : 128;
        tempData = new byte[blockSize];
        for(int index = 0; index < inputData.length; index++) {
            if (index > 0 && index % blockSize == 0) {
                tempData = rsaCipher.doFinal(tempData);
                finalData = concatBytes(finalData, tempData);
                int loopLength = blockSize;
                // Past the first chunk the last buffer is sized to the remainder; input shorter
                // than one block still uses the full-size first buffer, padded with zeros.
                if (index + blockSize > inputData.length) {
                    loopLength = inputData.length - index;
                }
                tempData = new byte[loopLength];
            }
            tempData[index % blockSize] = inputData[index];
        }
        tempData = rsaCipher.doFinal(tempData);
        finalData = concatBytes(finalData, tempData);
        return finalData;
    }

    /**
     * Returns a new array holding array1's bytes followed by array2's; neither input is changed.
     */
    private byte[] concatBytes(byte[] array1, byte[] array2) {
        byte[] combinedData = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, combinedData, 0, array1.length);
        System.arraycopy(array2, 0, combinedData, array1.length, array2.length);
        return combinedData;
    }

    /**
     * The method encrypts values of certain keys of input JSON Hashmap based on the given key:value hashmap in keyFormat.
     *
     * @param   inputJSON       JSON Hashmap that needs to be encrypted
     * @param   keyFormat       Key:Value hashmap, Key = key in inputJSON, Value = type of its data
     *                          Value can be Strings : String, Number, Email
     *                          Example: {"name":"String", "emp_no":"Number", "email":"Email"}
     * @param   encryptSuccess  callback method, called with the encrypted Key:Value HashMap, which can be obtained
     *                          from the Message data under "encryptedJson"
     * @param   encryptFailed   callback method, called on failure. The error String can be obtained from the Message
     *                          data under "BayunError"
     * */
    public void encryptFields(HashMap inputJSON, HashMap keyFormat, Handler.Callback encryptSuccess, Handler.Callback encryptFailed){
        // One Message and Bundle serve every outcome, and the callbacks run directly on the
        // caller's thread through handleMessage rather than being posted to a Handler queue.
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        message.setData(bundle);
        // Each failure check returns without calling anything when encryptFailed is null.
        if(inputJSON == null || inputJSON.isEmpty()){
            if(encryptFailed != null) {
                bundle.putString("BayunError", "BayunErrorNoInputJSON");
                encryptFailed.handleMessage(message);
            }
            return ;
        }

        if(keyFormat == null || keyFormat.isEmpty()){
            if(encryptFailed != null) {
                bundle.putString("BayunError", "BayunErrorNoKeyFormatHashmap");
                encryptFailed.handleMessage(message);
            }
            return ;
        }

        // Every keyFormat key must be present in inputJSON; the scan stops at the first missing
        // one.
        boolean keyMissing = false;
        Iterator it = keyFormat.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry pair = (Map.Entry)it.next();
            if(!inputJSON.containsKey(pair.getKey())){
                keyMissing = true;
                break;
            }
        }

        // With a missing key but no failure callback, processing continues and only the keys
        // present are transformed.
        if(keyMissing && encryptFailed != null){
            bundle.putString("BayunError", "BayunErrorKeyNotFoundInJSON");
            encryptFailed.handleMessage(message);
            return ;
        }

        // Builds a new map and leaves inputJSON unchanged: listed keys get transformed values,
        // other entries are copied, and a format other than String, Number or Email yields an
        // empty string. Values are cast to String, so a non-String value throws
        // ClassCastException.
        HashMap outputJSON = new HashMap<>();
        Iterator itInput = inputJSON.entrySet().iterator();
        while(itInput.hasNext()){
            Map.Entry<String, String> pair = (Map.Entry)itInput.next();
            String key = pair.getKey();
            if(keyFormat.containsKey(key)){
                String val = pair.getValue();
                String formatVal = (String)keyFormat.get(key);
                String newVal = "";
                if("String".equals(formatVal)){
                    // The same argument 5 is passed to each StringCipher decrypt call in
                    // decryptFields; keep the two sides equal when changing either.
                    newVal = StringCipher.encryptString(val, 5);
                }else if("Number".equals(formatVal)){
                    newVal = StringCipher.encryptNumber(val, 5);
                }else if("Email".equals(formatVal)){
                    newVal = StringCipher.encryptEmail(val, 5);
                }
                outputJSON.put(key, newVal);
            }else{
                outputJSON.put(key, (String) inputJSON.get(key));
            }
        }
        // Without encryptSuccess the computed map is discarded and nothing is reported.
        if(encryptSuccess != null) {
            bundle.putSerializable("encryptedJson", outputJSON);
            encryptSuccess.handleMessage(message);
        }
    }

    /**
     * The method decrypts values of certain keys of input JSON Hashmap based on the given key:value hashmap in keyFormat.
     *
     * @param   inputJSON       JSON Hashmap that needs to be decrypted
     * @param   keyFormat       Key:Value hashmap, Key = key in inputJSON, Value = type of its data
     *                          Value can be Strings : String, Number, Email
     *                          Example: {"name":"String", "emp_no":"Number", "email":"Email"}
     * @param   decryptSuccess  callback method, called with the decrypted Key:Value HashMap, which can be obtained
     *                          from the Message data under "decryptedJson"
     * @param   decryptFailed   callback method, called on failure. The error String can be obtained from the Message
     *                          data under "BayunError"
     * */
    public void decryptFields(HashMap inputJSON, HashMap keyFormat, Handler.Callback decryptSuccess, Handler.Callback decryptFailed){
        // Same validation, shared Message and synchronous callbacks as encryptFields, using
        // StringCipher's decrypt calls.
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        message.setData(bundle);
        if(inputJSON == null || inputJSON.isEmpty()){
            if(decryptFailed != null) {
                bundle.putString("BayunError", "BayunErrorNoInputJSON");
                decryptFailed.handleMessage(message);
            }
            return ;
        }

        if(keyFormat == null || keyFormat.isEmpty()){
            if(decryptFailed != null) {
                bundle.putString("BayunError", "BayunErrorNoKeyFormatHashmap");
                decryptFailed.handleMessage(message);
            }
            return ;
        }

        boolean keyMissing = false;
        Iterator it = keyFormat.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry pair = (Map.Entry)it.next();
            if(!inputJSON.containsKey(pair.getKey())){
                keyMissing = true;
                break;
            }
        }

        // As in encryptFields, without decryptFailed a missing key does not stop processing.
        if(keyMissing && decryptFailed != null){
            bundle.putString("BayunError", "BayunErrorKeyNotFoundInJSON");
            decryptFailed.handleMessage(message);
            return ;
        }

        // Unlisted entries are copied unchanged, an unrecognised format gives an empty string, and
        // non-String values throw ClassCastException.
        HashMap outputJSON = new HashMap<>();
        Iterator itInput = inputJSON.entrySet().iterator();
        while(itInput.hasNext()){
            Map.Entry<String, String> pair = (Map.Entry)itInput.next();
            String key = pair.getKey();
            if(keyFormat.containsKey(key)){
                String val = pair.getValue();
                String formatVal = (String)keyFormat.get(key);
                String newVal = "";
                if("String".equals(formatVal)){
                    // Uses the same argument 5 as the matching encrypt calls in encryptFields.
                    newVal = StringCipher.decryptString(val, 5);
                }else if("Number".equals(formatVal)){
                    newVal = StringCipher.decryptNumber(val, 5);
                }else if("Email".equals(formatVal)){
                    newVal = StringCipher.decryptEmail(val, 5);
                }
                outputJSON.put(key, newVal);
            }else{
                outputJSON.put(key, (String) inputJSON.get(key));
            }
        }
        // Without decryptSuccess the computed map is discarded and nothing is reported.
        if(decryptSuccess != null) {
            bundle.putSerializable("decryptedJson", outputJSON);
            decryptSuccess.handleMessage(message);
        }
    }

}
