/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using UTF-8 for text and
 * either standard Base64 or URL-safe Base64 without padding for ciphertext. An instance derives a
 * 16-byte key once from its string argument, and the static encrypt and decrypt methods do the
 * work for any key. A static pool of 20 Ciphers, built in the static initializer, is shared by all
 * instances. Each call picks a slot from the current thread's id and holds that slot's ZLock while
 * it initializes and uses the Cipher, with the same static IV every time.
 */
package gallenex.zdek.util;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;

public final class Encryptor {
    /**
     * Set once in the static block from the first 16 characters of a string literal, encoded as
     * UTF-8.
     */
    private static final IvParameterSpec smInitializationVector;
    /**
     * Both the pool size and the modulus that maps a thread id to a slot.
     */
    private static int smNCipherSlot = 20;
    private static CipherObject[] smCipherPool = new CipherObject[smNCipherSlot];
    /**
     * XORed into each derived key; every constructor call assigns it again.
     */
    private static byte[] smKeySeed;

    private final SecretKeySpec mKey;

    /**
     * The key bytes repeat to fill 16 bytes and are then mixed with the seed. For "abc" the bytes
     * are a, b, c, a, b, c and so on, and each is XORed with the seed byte at the same position. A
     * key longer than 16 bytes uses only its first 16, and an empty key throws
     * ArrayIndexOutOfBoundsException on the first read.
     */
    public Encryptor(String key) throws Exception {
        try {
            smKeySeed = "@&$!$(%%%$#(*@)127834@&$!)#90@51*".getBytes("UTF-8");
        }
        catch (Throwable th) {
            th.printStackTrace();
            throw th;
        }

        // Repeat the key bytes to fill 16 bytes, then mix them with the seed
        byte[] keyBytes = key.getBytes("UTF-8");
        byte[] keyBytes2 = new byte[16];
        int i = 0;
        for (int j = 0; j < 16; j++) {
            keyBytes2[j] = keyBytes[i++];
            if (i >= keyBytes.length) {
                i = 0;
            }
        }

        for (int j = 0; j < 16; j++) {
            keyBytes2[j] ^= smKeySeed[j];
        }

        mKey = new SecretKeySpec(keyBytes2, "AES");
    }

    public final byte[] encrypt(String strToEncrypt) throws Exception {
        return encrypt(strToEncrypt, mKey);
    }

    public final String decrypt(byte[] bytes) throws Exception {
        return decrypt(bytes, mKey);
    }

    public final String encryptToString(String strToEncrypt) throws Exception {
        byte[] encrypted = encrypt(strToEncrypt);
        String ret = Base64.getEncoder().encodeToString(encrypted);
        return ret;
    }

    public final String encryptToUrlString(String strToEncrypt) throws Exception {
        byte[] encrypted = encrypt(strToEncrypt);
        String ret = Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted);
        return ret;
    }

    /**
     * Expects standard Base64, as written by encryptToString; decryptUrl is the match for
     * encryptToUrlString and also accepts missing padding.
     */
    public final String decrypt(String strToDecrypt) throws Exception {
        byte[] decodedBytes = Base64.getDecoder().decode(strToDecrypt);
        return decrypt(decodedBytes);
    }

    public final String decryptUrl(String strToDecrypt) throws Exception {
        byte[] decodedBytes = Base64.getUrlDecoder().decode(strToDecrypt);
        return decrypt(decodedBytes, mKey);
    }

    /**
     * The slot is the thread id modulo the pool size, so thread 45 uses slot 5 and shares it with
     * thread 25. The ZLocker spans both init and doFinal, because a Cipher keeps the mode, key and
     * IV from init until doFinal. init runs on every call because the same Cipher also serves
     * decryption.
     */
    public static final byte[] encrypt(String strToEncrypt, SecretKeySpec keySpec) throws Exception {
        int idx = (int)(Thread.currentThread().getId() % smNCipherSlot);
        CipherObject cipherObject = smCipherPool[idx];
        try (ZLocker zLocker = new ZLocker(cipherObject.mLock)) {
            cipherObject.mCipher.init(Cipher.ENCRYPT_MODE, keySpec, smInitializationVector);
            return cipherObject.mCipher.doFinal(strToEncrypt.getBytes("UTF-8"));
        }
    }

    /**
     * Uses the string's UTF-8 bytes directly as the key, without the constructor's mixing, so it
     * must be 16, 24 or 32 bytes or init throws InvalidKeyException.
     */
    public static final byte[] encrypt(String strToEncrypt, String keyStr) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(keyStr.getBytes("UTF-8"), "AES");
        return encrypt(strToEncrypt, keySpec);
    }

    public static final String decrypt(byte[] bytes, SecretKeySpec keySpec) throws Exception {
        int idx = (int)(Thread.currentThread().getId() % smNCipherSlot);
        CipherObject cipherObject = smCipherPool[idx];
        try (ZLocker unused = new ZLocker(cipherObject.mLock)) {
            cipherObject.mCipher.init(Cipher.DECRYPT_MODE, keySpec, smInitializationVector);
            return new String(cipherObject.mCipher.doFinal(bytes), "UTF-8");
        }
    }

    public static final String decrypt(byte[] bytes, String keyStr) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(keyStr.getBytes("UTF-8"), "AES");
        return decrypt(bytes, keySpec);
    }

    static {
        // Any failure here, such as the SunJCE provider being absent, becomes an AssertionError,
        // so the class fails to initialize.
        try {
            byte[] bytes = "Fatal error - Please stop the application".substring(0,16).getBytes("UTF-8");
            smInitializationVector = new IvParameterSpec(bytes);

            for (int i = 0; i < smNCipherSlot; i++) {
                CipherObject cipherObject = new CipherObject(Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE"));
                smCipherPool[i] = cipherObject;
            }
        }
        catch (Throwable th) {
            throw new AssertionError();
        }
    }

    /**
     * Pairs one pooled Cipher with the ZLock that callers hold while using it.
     */
    private static class CipherObject {
        ZLock mLock = new ZLock("CipherObject", FunctionContext.TimeScale.SECOND);
        Cipher mCipher;

        public CipherObject(Cipher cipher) {
            mCipher = cipher;
        }
    }
}
