/*
 * Checked exception for installer failures, built from a cause, a message, or both.
 */
package com.norlelio.task.installer;

public class InstallerException extends Exception {
    public InstallerException(Exception e) {
        super(e);
    }

    public InstallerException(String message) {
        super(message);
    }

    public InstallerException(String message, Exception e) {
        super(message, e);
    }
}
