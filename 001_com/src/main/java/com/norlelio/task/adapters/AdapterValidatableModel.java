/*
 * Contract for models that check themselves against a TaskAdapter and throw on failure.
 */
package com.norlelio.task.adapters;

public interface AdapterValidatableModel {
    public void validate(TaskAdapter delegateAdapter) throws AdapterException, RecordValidationException;
}
