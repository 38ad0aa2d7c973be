/*
 * Stand-in for the crypter library's CrypterUtil, which can't be had here. Only the member that
 * this project calls is written: decrypt, with AES/CBC/PKCS5Padding. The input is Base64 of the
 * 16-byte IV followed by the ciphertext; the key is 32 hex digits read from the system property
 * crypter.key.
 */
package com.huawei.hadoop.security.crypter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.hadoop.util.StringUtils;

public final class CrypterUtil {

    private static final String KEY_PROPERTY = "crypter.key";

    private static final int IV_LENGTH = 16;

    private CrypterUtil() {
        // nothing
    }

    /**
     * Decrypts a Base64 string of IV and ciphertext.
     *
     * @param encrypted Base64 of the IV followed by the ciphertext
     * @return the plain text
     * @throws IOException when the key is missing or the input does not decrypt
     */
    public static String decrypt(String encrypted) throws IOException {
        String hexKey = System.getProperty(KEY_PROPERTY);
        if (hexKey == null || !hexKey.matches("[0-9a-fA-F]{32}")) {
            throw new IOException("System property " + KEY_PROPERTY + " must hold 32 hex digits.");
        }
        byte[] key = StringUtils.hexStringToByte(hexKey);
        try {
            byte[] data = Base64.getDecoder().decode(encrypted.trim());
            if (data.length <= IV_LENGTH) {
                throw new IOException("Encrypted value is too short.");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOf(data, IV_LENGTH)));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("Failed to decrypt the value.", e);
        }
    }
}
