package com.norlelio.task.models.constraints;

import com.norlelio.task.models.Execution;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Source data must match the tree kind: global routine runs must have none, and every other run
 * must have some.
 */
public class ValidExecutionValidator implements ConstraintValidator<ValidExecution, Object> {

    //Class Variables
    private static final Logger logger = LogManager.getLogger(ValidExecutionValidator.class);

    //Lifecycle Methods
    @Override
    public void initialize(ValidExecution executionAnnotation) {}

    /**
     * A method that returns a boolean flag that is interpreted
     * by the Bean validator to determine if a Execution object is valid
     * or not.
     * @param object the Execution object to be validated
     * @param context the Validation context
     * @return boolean
     */
    public boolean isValid(Object object, ConstraintValidatorContext context) {
        // The default message is always suppressed; a passing execution adds nothing, so only the
        // messages built below are ever reported.
        context.disableDefaultConstraintViolation();
        Boolean valid = true;

        // Applying the annotation to another type raises an exception instead of producing a
        // constraint violation.
        if (!(object instanceof Execution)) {
            throw new IllegalArgumentException(
                "@ValidExecution can only be applied to a Execution model"
            );
        }

        // cast the object to access the inner methods
        Execution execution = (Execution)object;
        // With no tree, neither rule applies and the execution passes. The branches are exclusive,
        // so at most one message is added.
        if (
            execution.getTree() != null &&
            !execution.getTree().isGlobalRoutine() &&
            execution.getSourceData() == null
        ) {
            valid = false;
            context.buildConstraintViolationWithTemplate(
                String.format("%s runs must have source data", execution.getTree().getType())
            ).addConstraintViolation();
        } else if (
            execution.getTree() != null &&
            execution.getTree().isGlobalRoutine() &&
            execution.getSourceData() != null
        ) {
            valid = false;
            context.buildConstraintViolationWithTemplate(
                String.format("%s runs can't have source data", execution.getTree().getType())
            ).addConstraintViolation();
        }
        return valid;
    }
}
