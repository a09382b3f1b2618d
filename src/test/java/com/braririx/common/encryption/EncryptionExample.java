/*
 * Runs a command-line round trip: one Encryption instance makes a fresh salt and IV, builds a
 * single cipher from the password, and that same cipher encrypts each later argument to Base64 and
 * decrypts it again for printing.
 */
package com.braririx.common.encryption;

/**
 * Example caller: encrypts each text given after the password and decrypts it again.
 * Run it with: mvn -q test-compile exec:java -Dexec.args="secret 'first text' 'second text'"
 */
public class EncryptionExample {

    /**
     * Prints each text's encrypted Base64 and its decryption.
     * @param args The password, then one or more texts.
     * @throws Exception If the cipher can't be set up or a text can't be encrypted.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: EncryptionExample <password> <text> [<text> ...]");
            System.exit(1);
        }

        /** Set up the cipher; keep the salt and IV with the ciphertext to decrypt later. **/
        Encryption encryption = Encryption.newInstance();
        byte[] salt = encryption.generateSalt();
        byte[] initVector = encryption.generateInitializationVector();
        SimpleCipher cipher = encryption.createCipher(args[0], salt, initVector);

        /** Encrypt and decrypt each text. **/
        for (int i = 1; i < args.length; i++) {
            String encrypted = cipher.encrypt(args[i]);
            System.out.println("text:      " + args[i]);
            // Uses print, so the decrypted line starts on its own line only if the encrypted text
            // already ends with a line break.
            System.out.print("encrypted: " + encrypted);
            System.out.println("decrypted: " + cipher.decrypt(encrypted));
        }
    }
}
