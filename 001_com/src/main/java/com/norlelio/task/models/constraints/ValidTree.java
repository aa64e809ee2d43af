package com.norlelio.task.models.constraints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Validates a Tree model as a whole (checked by {@link ValidTreeValidator}).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidTreeValidator.class)
public @interface ValidTree {
    /** The message template (the validator builds its own messages). */
    String message() default "invalid tree";
    /** The validation groups. */
    Class<?>[] groups() default {};
    /** The payload. */
    Class<? extends Payload>[] payload() default {};
}
