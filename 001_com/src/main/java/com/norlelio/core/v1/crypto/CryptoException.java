package com.norlelio.core.v1.crypto;

/**
 * Unchecked exception thrown when a value cannot be encrypted or decrypted.
 * Its message is the cause's class name and message (for example
 * "javax.crypto.AEADBadTagException: ..." when the key does not match).
 */
public class CryptoException extends RuntimeException {

    /**
     * Creates the exception for its cause.
     * @param cause the cause
     */
    public CryptoException(Throwable cause) {
        super(cause);
    }
}
