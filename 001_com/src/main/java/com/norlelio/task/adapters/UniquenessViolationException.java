/*
 * Builds an English sentence saying that a record of the model class already exists with the same
 * values in the given columns. The message is tagged with the "uniqueness_violation" error key.
 */
package com.norlelio.task.adapters;

import java.util.List;
import java.util.regex.Pattern;

public class UniquenessViolationException extends AdapterException {
    private static final Pattern VOWEL_PATTERN = Pattern.compile("^[AEIOU].*");
    
    public UniquenessViolationException(Class<? extends BaseModel> modelClass, List<String> columnNames, Exception cause) {
        super(buildMessage(modelClass, columnNames),cause);
        super.setErrorKey("uniqueness_violation");
    }
    
    private static String buildMessage(Class<? extends BaseModel> modelClass, List<String> columnNames) {
        StringBuilder builder = new StringBuilder();
        // The article comes from the class's simple name, and only an uppercase leading vowel
        // counts: "Item" gives "An", while "Task" gives "A".
        builder.append(VOWEL_PATTERN.matcher(modelClass.getSimpleName()).matches() ? "An " : "A ");
        builder.append(BaseModel.humanizeClass(modelClass));
        builder.append(" with the same ");
        // Column names have underscores turned into spaces and are lowercased, then joined in
        // English list style. ["NAME"] gives "name", two columns give "first name and last name",
        // and three give "a, b, and c", with the comma before "and" only when there are more than
        // two.
        for (int i=0; i<columnNames.size(); i++) {
            builder.append(
                columnNames.get(i).replaceAll("_", " ").toLowerCase()
            );
            if (i < columnNames.size() - 2) {
                builder.append(", ");
            } else if (i < columnNames.size() - 1) {
                if (columnNames.size() > 2) {
                    builder.append(",");
                }
                builder.append(" and ");
            }
        }
        builder.append(" already exists.");
        return builder.toString();
    }
}
