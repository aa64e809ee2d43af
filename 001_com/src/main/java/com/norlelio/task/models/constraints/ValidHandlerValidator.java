package com.norlelio.task.models.constraints;

import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.TaskHandlerProperty;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every required handler property needs a non-empty plaintext value, except on imports, which skip
 * the check entirely.
 */
public class ValidHandlerValidator implements ConstraintValidator<ValidHandler, Object> {

    //Class Variables
    private static final Logger logger = LogManager.getLogger(ValidHandlerValidator.class);

    //Lifecycle Methods
    @Override
    public void initialize(ValidHandler handlerAnnotation) {}

    /**
     * A method that returns a boolean flag that is interpreted
     * by the Bean validator to determine if a Handler object is valid
     * or not.
     * @param object the handler object to be validated
     * @param constraintValidatorContext the Validation context
     * @return boolean
     */
    public boolean isValid(Object object, ConstraintValidatorContext constraintValidatorContext) {
        // Stays true for an import or a handler with no properties.
        Boolean valid = true;
        if (!(object instanceof TaskHandler)) {
            throw new IllegalArgumentException(
                "@ValidHandler can only be applied to a TaskHandler model"
            );
        }

        //cast the object to access the inner methods
        TaskHandler handlerObject = (TaskHandler)object;

        // We won't validate imports for missing properties
        if (!handlerObject.getIsImport()) {
            // Each missing property adds its own message, so the caller sees every one at once
            // rather than only the first.
            for (TaskHandlerProperty handlerProperty : handlerObject.getProperties()) {
                // isEmpty fails only on null or ""; a whitespace-only value passes.
                if (
                    handlerProperty.getIsRequired() &&
                    StringUtils.isEmpty(handlerProperty.getPlaintextValue())
                ) {
                    valid = false;
                    // The default message is suppressed only once a violation is found; a valid
                    // handler adds nothing.
                    constraintValidatorContext.disableDefaultConstraintViolation();
                    constraintValidatorContext.buildConstraintViolationWithTemplate(
                        String.format(
                            "%s may not be empty",
                            handlerProperty.getName()
                        )
                    ).addConstraintViolation();
                }
            }
        }
        return valid;
    }
}
