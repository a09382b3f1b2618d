package com.braririx.common.encryption;

import javax.crypto.Cipher;

/**
 * Cipher wrapper interface. {@link WrappedCipher} will provide implementation
 * for this interface.
 * Purpose of this wrapper is to hide away actual cipher instance and simply return strings as input
 * and output.
 */
public interface SimpleCipher {

    /**
     * Encrypt using the configured internal encryption cipher.
     * @param input Plain text.
     * @return Encrypted string.
     */
    String encrypt(String input) throws EncryptionException;

    /**
     * Decrypt using the configured internal decryption cipher.
     * @param input Encrypted string.
     * @return Decrypted, plain string.
     */
    String decrypt(String input) throws EncryptionException;

    /**
     * Returns encrypting cipher.
     * May be used with cipher streams if stream based encryption is needed.
     * @return Encrypting cipher.
     */
    Cipher getEncryptCipher();


    /**
     * Returns decrypting cipher.
     * May be used with cipher streams if stream based decryption is needed.
     * @return Decrypting cipher.
     */
    Cipher getDecryptCipher();

    /**
     * encrypt and decrypt throw this checked exception for charset, block-size and padding
     * failures. Malformed Base64 is not wrapped and escapes as IllegalArgumentException.
     */
    final class EncryptionException extends Exception {
        /**
         * Default version ID.
         */
        private static final long serialVersionUID = 102369104216430950L;

        public EncryptionException(Throwable throwable) {
            super(throwable);
        }
    }
}
