/*
 * Checked exception for adapter failures. Besides the message and cause, it can carry an error key
 * and a map of error data. Both extras are filled by the longer constructors or the setters and
 * stay null otherwise.
 */
package com.norlelio.task.adapters;

import java.util.Map;

public class AdapterException extends Exception {
    private Map<String,Object> errorData;
    private String errorKey;

    public AdapterException(String message) {
        super(message);
    }

    public AdapterException(String message, Exception cause) {
        super(message, cause);
    }

    /**
     * This constructor leaves errorData null; setErrorData can supply it later.
     */
    public AdapterException(String message, Exception e, String errorKey) {
        super(message, e);
        this.errorKey = errorKey;
    }


    public AdapterException(String message, Exception e, String errorKey, Map<String,Object> errorData) {
        super(message, e);
        this.errorData = errorData;
        this.errorKey = errorKey;
    }

    public Map<String, Object> getErrorData() {
        return errorData;
    }

    public void setErrorData(Map<String, Object> errorData) {
        this.errorData = errorData;
    }

    public String getErrorKey() {
        return errorKey;
    }

    public void setErrorKey(String errorKey) {
        this.errorKey = errorKey;
    }
}
