/*
 * Checks that every property of a SourceRoot marked required has a non-empty plaintext value,
 * adding one violation message per missing property, named after it. Anything that is not a
 * SourceRoot, null included, raises an IllegalArgumentException instead of returning false.
 */
package com.norlelio.task.models.constraints;

import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.SourceRootProperty;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ValidSourceValidator implements ConstraintValidator<ValidSource, Object> {

    //Class Variables
    private static final Logger logger = LogManager.getLogger(ValidSourceValidator.class);

    //Lifecycle Methods
    @Override
    public void initialize(ValidSource sourceAnnotation) {}

    @Override
    public boolean isValid(Object object, ConstraintValidatorContext constraintValidatorContext) {
        Boolean valid = true;
        if (!(object instanceof SourceRoot)) {
            throw new IllegalArgumentException(
                "@ValidSource can only be applied to a SourceRoot model"
            );
        }
        //cast the object to access the inner methods
        SourceRoot sourceObject = (SourceRoot)object;

        // Every property is checked, so two empty required properties produce two messages rather
        // than stopping at the first.
        for (SourceRootProperty sourceProperty : sourceObject.getProperties()) {
            if (
                sourceProperty.getIsRequired() &&
                StringUtils.isEmpty(sourceProperty.getPlaintextValue())
            ) {
                valid = false;
                // The default annotation message is suppressed only once a custom message is
                // added.
                constraintValidatorContext.disableDefaultConstraintViolation();
                constraintValidatorContext.buildConstraintViolationWithTemplate(
                    String.format(
                        "%s may not be empty",
                        sourceProperty.getName()
                    )
                ).addConstraintViolation();
            }
        }
        return valid;
    }
}
