package com.braririx.common.encryption;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Class that wraps encrypting and decrypting cipher instances created
 * by {@link Encryption}.
 */
class WrappedCipher implements SimpleCipher  {

    /**
     * UTF-8 encoding.
     */
    private static final String CHARSET_ENCODING = "UTF-8";
    /** Encrypting cipher. **/
    private final Cipher encryptCipher;

    /** Decrypting Cipher. **/
    private final Cipher decryptCipher;

    /**
     * Simple and wrapped constructor.
     * @param encrypt Encryption cipher, used to encrypt data.
     * @param decrypt Decryption cipher, used to decrypt data.
     */
    public WrappedCipher(Cipher encrypt, Cipher decrypt) {
        // The ciphers are kept by reference. Encryption creates a new pair for each wrapper, so
        // this object keeps its own key. Cipher is not thread-safe, so concurrent calls need
        // outside locking.
        this.encryptCipher = encrypt;
        this.decryptCipher = decrypt;
    }

    /**
     * Implementation for {@link SimpleCipher#encrypt(String)}.
     * @param input Plain text.
     * @return Encrypted string.
     * @throws EncryptionException
     */
    @Override
    public String encrypt(String input) throws EncryptionException {
        // doFinal leaves the cipher initialized with the same key and IV, so encrypt can be called
        // again. Base64.DEFAULT breaks long output into lines and ends it with a newline.
        try {
            /** Grab UTF8 bytes. **/
            byte[] bytes = input.getBytes(CHARSET_ENCODING);

            /** Encrypt. **/
            byte[] encryptedBytes = encryptCipher.doFinal(bytes);

            /** Encode. **/
            return new String(Base64.encode(encryptedBytes, Base64.DEFAULT));
        } catch (UnsupportedEncodingException e) {
            throw new EncryptionException(e);
        } catch (IllegalBlockSizeException e) {
            throw new EncryptionException(e);
        } catch (BadPaddingException e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Implementation for {@link SimpleCipher#decrypt(String)}.
     * @param input Encrypted string.
     * @return Plain text.
     * @throws EncryptionException
     */
    @Override
    public String decrypt(String input) throws EncryptionException {
        // A wrong password, salt or IV usually shows up as BadPaddingException from doFinal.
        try {
            /**  Decode. **/
            byte[] encryptedBytes = Base64.decode(input, Base64.DEFAULT);

            /** Decrypt. **/
            byte[] utf8 = decryptCipher.doFinal(encryptedBytes);

            /** Get UTF 8 characters. **/
            return new String(utf8, CHARSET_ENCODING);
        } catch(UnsupportedEncodingException e) {
            throw new EncryptionException(e);

        } catch (IllegalBlockSizeException e) {
            throw new EncryptionException(e);
        } catch (BadPaddingException e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Implementation for {@link SimpleCipher#getEncryptCipher()}.
     * @return Encrypt cipher.
     */
    @Override
    public Cipher getEncryptCipher() {
        // This returns the live instance. Using it in a cipher stream changes state that encrypt
        // and decrypt also rely on.
        return encryptCipher;
    }

    /**
     * Implementation of {@link SimpleCipher#getDecryptCipher()}.
     * @return Decrypt cipher.
     */
    @Override
    public Cipher getDecryptCipher() {
        return decryptCipher;
    }

}
