/*
 * Both directions build their Cipher through one helper that reads the setting on every call, so a
 * changed license.aesKey takes effect at once. Each ciphertext carries its own random 12-byte IV
 * at the front, so nothing is kept between calls.
 */
package kd.bos.license.config;

import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * AES-256/GCM 加解密许可快照. The key is derived from the setting license.aesKey of this machine; without it, or on
 * any failure, the result is an empty string.
 */
public class AESUtil {
    private static final Log logger = LogFactory.getLog(AESUtil.class);
    private static final int IV_LENGTH = 12;

    /**
     * SHA-256 of the setting's UTF-8 bytes is exactly 32 bytes, the size of an AES-256 key; the
     * 128 passed to GCMParameterSpec is the tag length in bits.
     */
    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        String setting = System.getProperty("license.aesKey");
        byte[] key = MessageDigest.getInstance("SHA-256").digest(setting.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    public static String encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The output is the IV followed by the ciphertext with its 16-byte tag: a 5-byte text
            // gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (Exception e) {
            logger.error("AES encrypt failed", e);
            return "";
        }
    }

    public static String decrypt(String data) {
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            // The first 12 bytes are read back as the IV and the rest is decrypted; a wrong key or
            // altered data fails the tag check and ends in the catch.
            byte[] iv = java.util.Arrays.copyOf(bytes, IV_LENGTH);
            return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("AES decrypt failed", e);
            return "";
        }
    }
}
