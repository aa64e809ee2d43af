package com.norlelio.core.v1.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts stored values (passwords, sensitive properties) with
 * AES/GCM. It is built from the keys string of TaskEnv.ENCRYPTION_KEYS: a comma
 * separated list of keys of which the first encrypts and every one decrypts,
 * so that values written with an older key can still be read after a new key
 * was put in front and the values are re-encrypted with it.
 * <p>
 * A key is the SHA-256 hash of its text; an encrypted value is the Base64 of
 * the 12 byte IV followed by the cipher text and its 16 byte tag. Null and
 * empty values are kept as they are.
 */
public class StringEncrypter {
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String encryptionKeysString;
    private final List<SecretKeySpec> keys = new ArrayList<>();

    /**
     * Creates the encrypter from a comma separated list of keys.
     * @param encryptionKeysString the keys, the active (encrypting) one first
     */
    public StringEncrypter(String encryptionKeysString) {
        this.encryptionKeysString = encryptionKeysString;
        for (String key : encryptionKeysString.split(",")) {
            if (!key.trim().isEmpty()) {
                try {
                    byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest(key.trim().getBytes(StandardCharsets.UTF_8));
                    keys.add(new SecretKeySpec(hash, "AES"));
                } catch (GeneralSecurityException e) {
                    throw new CryptoException(e);
                }
            }
        }
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("No encryption key was given.");
        }
    }

    /**
     * Returns the keys string this encrypter was built from.
     * @return the comma separated keys
     */
    public String getEncryptionKeysString() {
        return encryptionKeysString;
    }

    /**
     * Encrypts the value with the active key.
     * @param value the plain text
     * @return the encrypted value
     */
    public String encrypt(String value) {
        if (value == null || value.isEmpty()) return value;
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, keys.get(0), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Decrypts the value with the first key that fits.
     * @param value the encrypted value
     * @return the plain text
     * @throws CryptoException if no key fits or the value is not encrypted
     */
    public String decrypt(String value) {
        if (value == null || value.isEmpty()) return value;
        Exception failure = null;
        for (SecretKeySpec key : keys) {
            try {
                byte[] bytes = Base64.getDecoder().decode(value);
                Cipher cipher = Cipher.getInstance(ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
                byte[] decrypted = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
                return new String(decrypted, StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                failure = e;
            }
        }
        throw new CryptoException(failure);
    }
}
