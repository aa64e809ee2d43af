package com.norlelio.task.models.constraints;

import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Accepts a value only if it equals one of the annotation's listed values, or if it is null and
 * the annotation is nullable.
 */
public class AllowedValuesValidator implements ConstraintValidator<AllowedValues, Object> {

    //Instance Variables
    private Boolean allowNull;
    private LinkedHashSet<Object> set;
    
    //Lifecycle Methods
    @Override
    public void initialize(AllowedValues assertion) {
        allowNull = assertion.nullable();
        // The linked set keeps the order written on the annotation, so the error message lists
        // values in that order, and duplicates appear once.
        set = new LinkedHashSet<>(Arrays.asList(assertion.value()));
    }

    @Override
    public boolean isValid(Object object, ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();
        if (
            // If null is allowed and the object is null
            (allowNull && object == null) ||
            // Or the set of allowed values contains the value of the object
            (set.contains(object))
        ) {
            // This field is valid
            return true;
        } else {
            // This field is not valid, build an error
            context.buildConstraintViolationWithTemplate(
                String.format("must be one of: %s", StringUtils.join(set, ", "))
            ).addConstraintViolation();
            // Return false
            return false;
        }
    }
}
