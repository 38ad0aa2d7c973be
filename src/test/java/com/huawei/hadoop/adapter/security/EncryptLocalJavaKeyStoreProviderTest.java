/*
 * Checks the credential provider behind the encryptlocaljceks scheme. A value stored through it
 * must be encrypted with the key in the crypter.key system property. The provider then keeps the
 * decrypted text, and it refuses values that don't decrypt. One provider and one keystore file in
 * a class-wide temporary folder serve both tests.
 */
package com.huawei.hadoop.adapter.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.alias.CredentialProvider;
import org.apache.hadoop.security.alias.CredentialProviderFactory;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptLocalJavaKeyStoreProviderTest {

    private static final String KEY = "00112233445566778899aabbccddeeff";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Configuration conf;

    private static CredentialProvider provider;

    @BeforeClass
    public static void setUp() throws Exception {
        // Set before any provider is created from conf.
        System.setProperty("crypter.key", KEY);
        conf = new Configuration();
        // Only the file name reaches Hadoop, which finds it on the test classpath.
        conf.set(EncryptLocalJavaKeyStoreProvider.ENCRYPT_PASSWORD_FILE_KEY, "/elsewhere/test-keystore.pass");
        conf.set(CredentialProviderFactory.CREDENTIAL_PROVIDER_PATH,
                "encryptlocaljceks://file" + folder.getRoot().getAbsolutePath() + "/creds.jceks");
        // The path names one provider, so it is the first in the list.
        provider = CredentialProviderFactory.getProviders(conf).get(0);
    }

    /**
     * Encrypts with AES/CBC/PKCS5Padding and returns Base64 of the IV followed by the ciphertext.
     * For "s3cret", 6 bytes pad to 16, giving 32 bytes and 44 Base64 characters.
     */
    private static String encrypt(String plain) throws Exception {
        byte[] iv = new byte[16];
        // A fixed IV makes the output the same on every run.
        iv[0] = 7;
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            // Each pair of hex characters, at 2i and 2i+1, becomes byte i. The cast keeps values
            // above 127 as negative bytes.
            key[i] = (byte) Integer.parseInt(KEY.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] ciphertext = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(ciphertext, 0, data, iv.length, ciphertext.length);
        return Base64.getEncoder().encodeToString(data);
    }

    @Test
    public void storesTheDecryptedCredential() throws Exception {
        assertTrue(provider instanceof EncryptLocalJavaKeyStoreProvider);
        provider.createCredentialEntry("db.password", encrypt("s3cret").toCharArray());
        // Writes the keystore before conf.getPassword reads the alias back through the provider
        // path.
        provider.flush();

        assertEquals("s3cret", new String(conf.getPassword("db.password")));
    }

    @Test
    public void refusesAValueThatDoesNotDecrypt() throws Exception {
        try {
            provider.createCredentialEntry("bad", "not encrypted".toCharArray());
            fail("an undecryptable value was accepted");
        } catch (IOException expected) {
            // refused
        }
        // A refused value must not be left behind as an alias.
        assertFalse(provider.getAliases().contains("bad"));
    }
}
