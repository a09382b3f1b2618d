/*
 * Checks Encryption against javax.crypto under Robolectric. Ciphers are built from a fixed salt
 * and IV so that outputs repeat. Their ciphertext is then decrypted with a key derived separately
 * through SecretKeyFactory, which confirms the key factory, iteration count and key size each
 * configuration claims. Other tests cover salt and IV lengths and freshness, failures surfacing as
 * CipherInitializationException, and each createCipher call giving a cipher with its own key.
 */
package com.braririx.common.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.braririx.common.encryption.Encryption.CipherInitializationException;
import com.braririx.common.encryption.Encryption.EncryptionConfig;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests of {@link Encryption}: its defaults, its configuration, the salt and IV generators
 * and the creation of ciphers.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    /** Fixed salt, so that derived keys repeat. **/
    static final byte[] SALT = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /** Fixed initialization vector of one AES block. **/
    static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void newInstanceUsesTheDefaults() throws Exception {
        Encryption encryption = Encryption.newInstance();
        SimpleCipher cipher = encryption.createCipher("secret", SALT, IV);

        assertEquals("AES/CBC/PKCS5Padding", cipher.getEncryptCipher().getAlgorithm());
        assertEquals(32, encryption.generateSalt().length);
        // Decrypting with PBKDF2WithHmacSHA1, 1000 iterations and 256 bits pins these values as
        // the defaults, since any other setting would derive a different key.
        assertEquals("plain", decryptIndependently("PBKDF2WithHmacSHA1", 1000, 256,
            "AES/CBC/PKCS5Padding", "secret", cipher.encrypt("plain")));
    }

    @Test
    public void newInstanceUsesTheConfigurationAsGiven() throws Exception {
        // The arguments in order are iterations 500, key bits 128 and salt length 16, then the
        // transformation, key factory and key algorithm, as the assertions below pair them.
        EncryptionConfig config = new EncryptionConfig(500, 128, 16,
            "AES/CTR/NoPadding", "PBKDF2WithHmacSHA256", "AES");
        Encryption encryption = Encryption.newInstance(config);
        SimpleCipher cipher = encryption.createCipher("secret", SALT, IV);

        assertEquals("AES/CTR/NoPadding", cipher.getEncryptCipher().getAlgorithm());
        assertEquals(16, encryption.generateSalt().length);
        assertEquals("plain", decryptIndependently("PBKDF2WithHmacSHA256", 500, 128,
            "AES/CTR/NoPadding", "secret", cipher.encrypt("plain")));

        EncryptionConfig unknown = new EncryptionConfig(1000, 256, 32,
            "NOPE/CBC/PKCS5Padding", "PBKDF2WithHmacSHA1", "AES");
        // An unknown transformation fails already in newInstance, whereas an unknown key factory
        // fails only later, in createCipher.
        assertThrows(CipherInitializationException.class, () -> Encryption.newInstance(unknown));
    }

    @Test
    public void generatorsGiveFreshBytesOfTheRightLength() throws Exception {
        Encryption encryption = Encryption.newInstance();

        byte[] salt = encryption.generateSalt();
        byte[] iv = encryption.generateInitializationVector();

        // The IV length stays 16, one AES block, whatever the salt length is.
        assertEquals(16, iv.length);
        assertFalse(Arrays.equals(salt, encryption.generateSalt()));
        assertFalse(Arrays.equals(iv, encryption.generateInitializationVector()));
    }

    @Test
    public void createCipherFailsOnUnknownKeyFactoryOrWrongIvLength() throws Exception {
        EncryptionConfig config = new EncryptionConfig(1000, 256, 32,
            "AES/CBC/PKCS5Padding", "NoSuchKeyFactory", "AES");
        Encryption unknownFactory = Encryption.newInstance(config);
        CipherInitializationException e = assertThrows(CipherInitializationException.class,
            () -> unknownFactory.createCipher("secret", SALT, IV));
        // The cause is kept, so a caller can tell a missing algorithm apart from other setup
        // failures.
        assertTrue(e.getCause() instanceof NoSuchAlgorithmException);

        Encryption encryption = Encryption.newInstance();
        // An 8-byte IV is half an AES block, so Cipher.init rejects it, and that failure also
        // arrives as CipherInitializationException.
        assertThrows(CipherInitializationException.class,
            () -> encryption.createCipher("secret", SALT, new byte[8]));
    }

    @Test
    public void laterCreateCipherKeepsTheEarlierCipherKey() throws Exception {
        Encryption encryption = Encryption.newInstance();
        SimpleCipher first = encryption.createCipher("first", SALT, IV);
        String byFirstKey = first.encrypt("text");

        SimpleCipher second = encryption.createCipher("second", SALT, IV);

        // The same key, salt and IV give the same ciphertext again, so the first cipher still
        // holds the "first" key after the second call. A different result from "second" shows that
        // its key differs.
        assertEquals(byFirstKey, first.encrypt("text"));
        assertFalse(byFirstKey.equals(second.encrypt("text")));
    }

    /**
     * Decrypts Base64 ciphertext with a key derived by javax.crypto alone, from the fixed salt and IV.
     */
    private static String decryptIndependently(String keyFactory, int iterations, int keyBits,
        String transformation, String password, String base64) throws Exception {

        // PBEKeySpec takes the key length in bits, so 256 bits gives 32 encoded bytes, as the next
        // assertion checks.
        byte[] keyBytes = SecretKeyFactory.getInstance(keyFactory)
            .generateSecret(new PBEKeySpec(password.toCharArray(), SALT, iterations, keyBits))
            .getEncoded();
        assertEquals(keyBits / 8, keyBytes.length);

        Cipher cipher = Cipher.getInstance(transformation);
        // This must be the IV used to encrypt, because CBC decryption with another IV garbles the
        // first block.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(IV));
        return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
