package com.norlelio.task.models.constraints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Restricts a field to one of the listed values (checked by
 * {@link AllowedValuesValidator}).
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = AllowedValuesValidator.class)
public @interface AllowedValues {
    /** The allowed values. */
    String[] value();
    /** Whether a null value is allowed. */
    boolean nullable() default true;
    /** The message template (the validator builds its own message). */
    String message() default "must be one of the allowed values";
    /** The validation groups. */
    Class<?>[] groups() default {};
    /** The payload. */
    Class<? extends Payload>[] payload() default {};
}
