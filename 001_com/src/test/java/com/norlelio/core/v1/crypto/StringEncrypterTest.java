/*
 * Checks a string encrypter built from a key list. A round trip restores non-ASCII text. A list
 * that names a new key first still decrypts values made with a later-listed key, but encrypts with
 * the first key only. A value made with a different key fails with a CryptoException.
 */
package com.norlelio.core.v1.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringEncrypterTest {

    @Test
    void encryptedValueDecryptsToThePlainText() {
        StringEncrypter encrypter = new StringEncrypter("first key");
        // The plain text holds a non-ASCII letter, so the round trip also covers character
        // encoding, not just the cipher.
        String encrypted = encrypter.encrypt("db pässword");
        assertNotEquals("db pässword", encrypted);
        assertEquals("db pässword", encrypter.decrypt(encrypted));
    }

    @Test
    void rotatedKeysDecryptOldValuesAndEncryptWithTheNewKey() {
        String stored = new StringEncrypter("old").encrypt("secret");
        // The key list names the new key first and the old key after it.
        StringEncrypter rotated = new StringEncrypter("new, old");
        assertEquals("secret", rotated.decrypt(stored));

        String reEncrypted = rotated.encrypt("secret");
        assertEquals("secret", new StringEncrypter("new").decrypt(reEncrypted));
        // The old key alone must reject the re-encrypted value, which shows that encryption used
        // the first listed key and not the last.
        assertThrows(CryptoException.class, () -> new StringEncrypter("old").decrypt(reEncrypted));
    }

    @Test
    void wrongKeyIsRefused() {
        String stored = new StringEncrypter("right").encrypt("secret");
        CryptoException e = assertThrows(CryptoException.class, () -> new StringEncrypter("wrong").decrypt(stored));
        // Configuration tells a wrong key from other failures by this prefix.
        assertTrue(e.getMessage().startsWith("javax.crypto.AEADBadTagException"), e.getMessage());
    }
}
