/*
 * Exercises the SimpleCipher from createCipher: text round trips, including empty and non-ASCII
 * input, and decryption by a separately built cipher given equal password, salt and IV. It also
 * checks which exception types bad input raises, and uses its underlying javax.crypto ciphers
 * directly with streams.
 */
package com.braririx.common.encryption;

import static com.braririx.common.encryption.EncryptionTest.IV;
import static com.braririx.common.encryption.EncryptionTest.SALT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.braririx.common.encryption.SimpleCipher.EncryptionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests of the {@link SimpleCipher} that {@link Encryption#createCipher} returns.
 */
@RunWith(RobolectricTestRunner.class)
public class WrappedCipherTest {

    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        Encryption encryption = Encryption.newInstance();
        SimpleCipher cipher = encryption.createCipher("secret",
            encryption.generateSalt(), encryption.generateInitializationVector());

        String longText = "a text long enough that its Base64 needs more than one line of output";
        String encrypted = cipher.encrypt(longText);

        // trim drops a trailing line break, so this passes only on an inner one, proving the
        // Base64 is wrapped across lines and that decrypt still accepts it.
        assertTrue(encrypted.trim().contains("\n"));
        assertEquals(longText, cipher.decrypt(encrypted));
        // With PKCS5 padding, empty text still encrypts to one full padding block and decrypts
        // back to the empty string.
        assertEquals("", cipher.decrypt(cipher.encrypt("")));
        assertEquals("Grüße, 日本語 ✓", cipher.decrypt(cipher.encrypt("Grüße, 日本語 ✓")));
    }

    @Test
    public void aNewEncryptionWithTheSameValuesDecrypts() throws Exception {
        String encrypted = Encryption.newInstance().createCipher("secret", SALT, IV).encrypt("text");

        SimpleCipher other = Encryption.newInstance().createCipher("secret", SALT, IV);

        assertEquals("text", other.decrypt(encrypted));
    }

    @Test
    public void decryptFailures() throws Exception {
        SimpleCipher cipher = Encryption.newInstance().createCipher("secret", SALT, IV);
        String encrypted = cipher.encrypt("text");
        SimpleCipher wrongPassword = Encryption.newInstance().createCipher("wrong", SALT, IV);

        EncryptionException e = assertThrows(EncryptionException.class,
            () -> wrongPassword.decrypt(encrypted));
        // With a wrong key the last block usually fails its padding check, and decrypt wraps that
        // BadPaddingException as its cause.
        assertTrue(e.getCause() instanceof BadPaddingException);
        /** Five bytes: not a whole number of AES blocks. **/
        assertThrows(EncryptionException.class, () -> cipher.decrypt("AAAAAAA="));
        // A lone Base64 character can't be decoded, and the decoder's IllegalArgumentException
        // passes through unwrapped, unlike cipher failures.
        assertThrows(IllegalArgumentException.class, () -> cipher.decrypt("A"));
    }

    @Test
    public void ciphersRoundTripAStream() throws Exception {
        SimpleCipher cipher = Encryption.newInstance().createCipher("secret", SALT, IV);
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }

        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // Closing the stream makes the cipher finish and write its last padded block, so without
        // try-with-resources the output would come out short.
        try (OutputStream out = new CipherOutputStream(encrypted, cipher.getEncryptCipher())) {
            out.write(data);
        }
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        try (InputStream in = new CipherInputStream(
                new ByteArrayInputStream(encrypted.toByteArray()), cipher.getDecryptCipher())) {
            // transferTo reads to the end, which lets CipherInputStream finish the cipher and
            // strip the padding.
            in.transferTo(decrypted);
        }

        // 1000 bytes pad up to the next multiple of 16: 62 full blocks make 992 bytes, and one
        // more block holding 8 data and 8 padding bytes gives 1008.
        assertEquals(1008, encrypted.size());
        assertArrayEquals(data, decrypted.toByteArray());
    }
}
