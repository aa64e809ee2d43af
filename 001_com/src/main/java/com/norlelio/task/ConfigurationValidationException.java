/*
 * Reports that configuration properties failed validation, carrying the individual violation
 * messages alongside one combined message. One constructor wraps a cause and starts with an empty
 * list. The other joins the violations into the message after a fixed prefix.
 */
package com.norlelio.task;

import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationValidationException extends AdapterException {
    
    private final List<String> violations;

    public ConfigurationValidationException(
        String message, 
        Exception cause
    ) {
        super(message, cause);
        violations = new ArrayList<>();
    }

    public <T extends BaseModel> ConfigurationValidationException(
        List<String> constraintViolations
    ) {
        super(buildMessage(constraintViolations));
        violations = constraintViolations;
    }

    /**
     * For example, "Unable to save the configuration properties: a, b" is cut to the text before
     * the first colon.
     */
    public String getSimpleMessage() {
        // Messages without a colon are already simple
        int index = getMessage().indexOf(":");
        return index < 0 ? getMessage() : getMessage().substring(0, index);
    }

    public List<String> getViolations() {
        return violations;
    }

    private static <T extends BaseModel> String buildMessage(List<String> constraintViolations) {
        int counter = 0;
        // A null list yields only the prefix text, while the violations field still holds null.
        if (constraintViolations == null) {
            constraintViolations = new ArrayList<>();
        }
        StringBuilder message = new StringBuilder();
        message.append("Unable to save the configuration properties: ");
        for (String violation : constraintViolations) {
            // The separator goes before every item except the first, so ["x", "y"] gives "...: x,
            // y".
            if (counter > 0) {
                message.append(", ");
            }
            message.append(violation);
            
            counter++;
        }
        return message.toString();
    }
}
