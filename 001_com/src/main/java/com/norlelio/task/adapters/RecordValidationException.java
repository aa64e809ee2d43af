/*
 * Turns a set of validation failures, grouped by field, into an exception whose message lists
 * every failure after an "Unable to save <model>" prefix. The failures come either from a
 * javax.validation ConstraintViolationException, copied into a new RecordConstraintViolations for
 * the model class, or from a RecordConstraintViolations built elsewhere. getMessage and
 * getViolations walk the same field-to-messages map. Messages filed under the NULL_FIELD sentinel
 * get no field-name prefix.
 */
package com.norlelio.task.adapters;

import com.norlelio.kql.modeling.Field;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintViolationException;

public class RecordValidationException extends AdapterException {
    private final RecordConstraintViolations recordConstraintViolations;
    
    public <T extends BaseModel> RecordValidationException(Class<T> modelClass, ConstraintViolationException cause) {
        // The message is passed as null because getMessage is overridden to build the text from
        // the violations each time it is called.
        super(null,cause);
        recordConstraintViolations = new RecordConstraintViolations(modelClass);
        recordConstraintViolations.addAll(cause.getConstraintViolations());
    }
    
    public RecordValidationException(RecordConstraintViolations recordConstraintViolations) {
        super(null);
        this.recordConstraintViolations = recordConstraintViolations;
    }
    
    public RecordValidationException(RecordConstraintViolations recordConstraintViolations, Exception cause) {
        super(null, cause);
        this.recordConstraintViolations = recordConstraintViolations;
    }
    
    @Override
    public String getMessage() {
        StringBuilder message = new StringBuilder()
            .append(getSimpleMessage())
            .append(": ");
        
        // The counter spans all fields, so a comma separates every message after the first,
        // including messages that belong to different fields.
        int counter = 0;
        for (Map.Entry<Field,LinkedHashSet<String>> entry : recordConstraintViolations.getViolationsFieldMap().entrySet()){
            Field violatedField = entry.getKey();
            LinkedHashSet<String> violatedFieldMessages = entry.getValue();
            for (String violatedFieldMessage : violatedFieldMessages) {
                if (counter > 0) { message.append(", "); }
                // This is an identity check against the sentinel: its messages are lowercased and
                // printed alone. Any other field gives "<lowercased field name> <message>"; for
                // example, field "Title" with message "may not be null" gives "title may not be
                // null".
                if (violatedField == RecordConstraintViolations.NULL_FIELD) {
                    message.append(violatedFieldMessage.toLowerCase());
                } else {
                    message.append(violatedField.getName().toLowerCase())
                        .append(" ")
                        .append(violatedFieldMessage);
                }
                counter++;
            }
        }
        
        return message.toString();
    }

    public RecordConstraintViolations getRecordConstraintViolations() {
        return recordConstraintViolations;
    }
    
    public String getSimpleMessage() {
        return "Unable to save "+BaseModel.humanizeClass(recordConstraintViolations.getModelClass());
    }
    
    /**
     * Walks the map the same way as getMessage, but keeps the original casing and returns one
     * string per violation instead of joining them.
     */
    public List<String> getViolations() {
        ArrayList<String> results = new ArrayList<String>();
        
        for (Map.Entry<Field,LinkedHashSet<String>> entry : recordConstraintViolations.getViolationsFieldMap().entrySet()){
            for (String violationMessage : entry.getValue()) {
                if (entry.getKey() == RecordConstraintViolations.NULL_FIELD) {
                    results.add(violationMessage);
                } else {
                    results.add(entry.getKey().getName()+" "+violationMessage);
                }
                
            }
        }
        
        return results;
    }
}
