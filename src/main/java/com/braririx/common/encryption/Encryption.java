package com.braririx.common.encryption;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is a convenient wrapper for commonly used secure pseudo-random number generator,
 * key generators and ciphers. Ciphers configuration is configurable and configured
 * once during instance of this class initialization.
 *
 * To simplify creating Initialization Vectors and Salts, this class provides generators
 * for these values.
 *
 * Once instance of this class has been created, pass the salt and initialization vector,
 * along with the password for which the key should be generated from and get
 * the cipher. Cipher can be used for encrypting/decrypting data.
 */
public class Encryption {
    /** The cipher transformation for encrypting/decrypting. **/
    private static final String DEFAULT_CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /** Default secret key factory algorithm so we have something to use if no configuration has been provided. **/
    private static final String DEFAULT_SECRET_KEY_FACTORY_ALGORITHM = "PBKDF2WithHmacSHA1";

    /** Default secret key specification algorithm. **/
    private static final String DEFAULT_KEY_SPEC_ALGORITHM = "AES";

    /** The default iteration count. **/
    private static final int DEFAULT_ITERATION_COUNT = 1000;

    /** The default key length, in bits. **/
    private static final int DEFAULT_KEY_LENGTH = 256;

    /** The default salt length, in bytes. **/
    private static final int DEFAULT_SALT_LENGTH = 32; // Bytes.

    /**
     * CBC needs an IV the size of one block, which is 16 bytes for AES. PKCS5 padding always adds
     * 1 to 16 bytes, so a 5-byte input gives 16 bytes of ciphertext and a 16-byte input gives 32.
     */
    private String mCipherTransformation = DEFAULT_CIPHER_TRANSFORMATION;

    private String mSecretKeyFactoryAlgorithm = DEFAULT_SECRET_KEY_FACTORY_ALGORITHM;

    private String mSecretKeySpecAlgorithm = DEFAULT_KEY_SPEC_ALGORITHM;

    /** The iteration count. **/
    private int mIterationCount = DEFAULT_ITERATION_COUNT;

    /** The key length, in bits. **/
    private int mKeyLength = DEFAULT_KEY_LENGTH;

    /** The salt length, in bytes. **/
    private int mSaltLength = DEFAULT_SALT_LENGTH;

    /** Cipher for encrypting. **/
    private final Cipher mEncryptCipher;

    /** Cipher for decrypting. **/
    private final Cipher mDecryptCipher;

    /** Secure random for creating salt and initialization vectors. **/
    private final SecureRandom mSecureRandom;

    /**
     * Creates new encryption instance with default configurations.
     * @return New instance with default configurations.
     * @throws CipherInitializationException
     */
    public static Encryption newInstance() throws CipherInitializationException {
        // Uses the defaults: AES/CBC with PKCS5 padding, PBKDF2 with HMAC-SHA1, 1000 iterations, a
        // 256-bit key and a 32-byte salt.
        return new Encryption(null);
    }

    /**
     * Creates new encryption instance with provided configuration.
     * @param config Configuration.
     * @return New instance with provided configurations.
     * @throws CipherInitializationException
     */
    public static Encryption newInstance(EncryptionConfig config) throws CipherInitializationException {
        return new Encryption(config);
    }

    /**
     * Private constructor for the encryption.
     * @param config Configuration.
     * @throws CipherInitializationException If fails to initialize.
     */
    private Encryption(EncryptionConfig config) throws CipherInitializationException {
        // A non-null config replaces all six settings. No single field falls back to its default,
        // so a zero or null field is used as given.
        if (config != null) {
            mIterationCount         = config.iterationCount;
            mKeyLength              = config.keyLength;
            mSaltLength             = config.saltLength;
            mCipherTransformation   = config.cipherTransformation;
            mSecretKeyFactoryAlgorithm  = config.secretKeyFactoryAlgorithm;
            mSecretKeySpecAlgorithm   = config.secretKeySpecAlgorithm;
        }

        mSecureRandom = new SecureRandom();
        try {
            // These check the transformation early and give the block size. createCipher makes
            // its own two Cipher objects for each wrapper, because one Cipher holds one mode after init.
            mEncryptCipher = Cipher.getInstance(mCipherTransformation);
            mDecryptCipher = Cipher.getInstance(mCipherTransformation);
        } catch (NoSuchAlgorithmException e) {
            throw new CipherInitializationException(e);
        } catch (NoSuchPaddingException e) {
            throw new CipherInitializationException(e);
        }
    }

    /**
     * Generates a cryptographically strong pseudo-random number, using the
     * salt length provided during instance initialization.
     *
     * @return Cryptographically strong salt.
     */
    public byte[] generateSalt() {
        return generateSalt(mSecureRandom);
    }

    /**
     * Generates a cryptographically strong pseudo-random number, using the
     * given secure random instance and the salt length provided during
     * instance initialization.
     *
     * @param random Secure random.
     * @return New cryptographically strong salt.
     */
    private byte[] generateSalt(SecureRandom random) {
        // The length comes from the config without checks. A negative saltLength throws
        // NegativeArraySizeException, and zero gives an empty salt that PBEKeySpec later rejects.
        byte[] salt = new byte[mSaltLength];

        random.nextBytes(salt);
        return salt;
    }

    /**
     * Generates a cryptographically strong pseudo-random number initialization vector,
     * using the cipher block size.
     * @return New initialization vector.
     */
    public byte[] generateInitializationVector() {
        // getBlockSize works before init and gives 16 for AES. Keep the vector with the
        // ciphertext, because decryption needs the same bytes.
        return generateInitializationVector(mSecureRandom, mEncryptCipher.getBlockSize());
    }

    /**
     * Generates a cryptographically strong pseudo-random number initialization vector,
     * using the cipher block size.
     * @param random
     * @param cipherBlockSize
     * @return New initialization vector.
     */
    private byte[] generateInitializationVector(SecureRandom random, int cipherBlockSize) {
        byte[] iVector = new byte[cipherBlockSize];

        random.nextBytes(iVector);
        return iVector;
    }

    /**
     * Construct a cipher from the password, salt and initialization vector.
     * Providing a plain password alone is not sufficient to create keys due to the
     * threat of dictionary attacks. Using a salt along with a
     * strong key generation algorithm makes such attacks impracticable.
     *
     * @param password Password from which strong encryption keys should be derived from.
     * @param salt Salt. Cryptographically strong pseudo-random number.
     * @param initVector Initialization vector.
     * @return Cipher object, ready for encrypting and decrypting operation.
     * @throws {@link CipherInitializationException} If one of these steps fails:
     * 1) Generation of secret key factory
     * 2) Key generation
     * 3) Creation and initialization of the cipher instances using the key
     * and the initialization vector.
     */
    public SimpleCipher createCipher(String password, byte[] salt,
        byte[] initVector) throws CipherInitializationException {

        // PBEKeySpec in createKey throws IllegalArgumentException for an empty salt or for a
        // non-positive iteration count or key length. A null password throws NullPointerException.
        // Neither is wrapped. The default 256 bits give a 32-byte AES key.
        try {
            /** Initialize secret key factory with secret key factory algorithm. **/
            SecretKeyFactory factory = SecretKeyFactory.getInstance(mSecretKeyFactoryAlgorithm);

            /** Create secret key. **/
            SecretKey key = createKey(password, salt, factory);

            /** Initialize initialization vector. **/
            IvParameterSpec ivParams = new IvParameterSpec(initVector);

            /** Create encrypt and decrypt cipher for this wrapper alone. **/
            Cipher encryptCipher = Cipher.getInstance(mCipherTransformation);
            Cipher decryptCipher = Cipher.getInstance(mCipherTransformation);

            /**
             * Initialize encrypt and decrypt cipher with key, spec.
             * and the initialization vector.
             */
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
            // Both ciphers share one IV, which is what lets decrypt undo encrypt.
            decryptCipher.init(Cipher.DECRYPT_MODE, key, ivParams);

            // The wrapper holds Cipher objects of its own, so a later createCipher call on this
            // Encryption leaves every SimpleCipher it returned earlier with its own key.
            return new WrappedCipher(encryptCipher, decryptCipher);
        }  catch (NoSuchAlgorithmException e) {
            throw new CipherInitializationException(e);
        } catch (NoSuchPaddingException e) {
            throw new CipherInitializationException(e);
        } catch (InvalidKeySpecException e) {
            throw new CipherInitializationException(e);
        } catch (InvalidKeyException e) {
            throw new CipherInitializationException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CipherInitializationException(e);
        }
    }

    /**
     * Generate secret key using the factory provided.
     * @param password Password.
     * @param salt Salt
     * @param keyFactory Secret key factory.
     * @return Secret key.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    private SecretKey createKey(String password, byte[] salt, SecretKeyFactory keyFactory)
        throws NoSuchAlgorithmException, InvalidKeySpecException {

        /** Prepare the key spec. **/
        KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt,
            mIterationCount, mKeyLength);


        /** Generate the secret key. **/
        byte[] bytes = keyFactory.generateSecret(keySpec).getEncoded();

        /**
         * Create secret key specification from the derived key bytes
         * and the secret key specification algorithm.
         */
        return new SecretKeySpec(bytes, mSecretKeySpecAlgorithm);
    }

    /**
     * Cipher initialization exception class.
     * Can be thrown during {@link Encryption} operation.
     */
    public static final class CipherInitializationException extends Exception {
        /**
         * Default version ID.
         */
        private static final long serialVersionUID = 8305468532296650922L;

        public CipherInitializationException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Class for encryption configuration.
     */
    public static final class EncryptionConfig {
        /** Iteration count. **/
        int iterationCount;

        /** The key length, in bits. **/
        int keyLength;

        /** Salt length, in bytes. **/
        int saltLength;

        /** Cipher transformation. **/
        String cipherTransformation;

        /** Secret key factory algorithm. **/
        String secretKeyFactoryAlgorithm;

        /** Secret key specification algorithm. **/
        String secretKeySpecAlgorithm;

        /**
         * Constructor.
         * @param iterationCount Iteration count.
         * @param keyLength Key length, in bits.
         * @param saltLength Salt length, in bytes.
         * @param cipherTransformation Cipher transformation.
         * @param secretKeyFactoryAlgorithm Secret key factory algorithm.
         * @param secretKeySpecAlgorithm Secret key specification algorithm.
         */
        public EncryptionConfig(int iterationCount, int keyLength, int saltLength,
            String cipherTransformation, String secretKeyFactoryAlgorithm, String secretKeySpecAlgorithm) {
            // Values are stored without checks. Bad ones only show up in the Encryption
            // constructor or in createCipher.
            this.iterationCount = iterationCount;
            this.keyLength = keyLength;
            this.saltLength = saltLength;
            this.cipherTransformation = cipherTransformation;
            this.secretKeyFactoryAlgorithm = secretKeyFactoryAlgorithm;
            this.secretKeySpecAlgorithm = secretKeySpecAlgorithm;
        }
    }
}
