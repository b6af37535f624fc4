/*
 * Holds a single static method with no shared state; each call derives the key and makes a new IV
 * itself.
 */
package nordarex.com.pay_lib.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the offline payment data (see NordaRex_OfflineUtils).
 */
public class NordaRex_AESUtil {

    /**
     * AES-256/CBC/PKCS5Padding. The key is the SHA-256 of the UTF-8 key text, the IV is random and
     * is put before the cipher text, and the whole is returned as Base64 (no line breaks):
     * Base64(IV[16] + cipherText).
     */
    public static String encrypt(String data, String key) throws Exception {
        // Key text of any length gives a 32-byte digest, which selects AES-256.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        byte[] iv = new byte[16];
        // A new IV on every call, so the same data and key give a different result each time.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));

        // Size example: 20 bytes of data pad to 32, and with the 16-byte IV that makes 48 bytes,
        // or 64 Base64 characters.
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }
}
