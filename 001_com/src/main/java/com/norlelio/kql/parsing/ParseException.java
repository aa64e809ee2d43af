/*
 * Unchecked exception whose message appends a snippet of the statement with a caret marking the
 * error index.
 */
package com.norlelio.kql.parsing;

public class ParseException extends RuntimeException {
    
    public static String buildMessage(String message, String statement, int index) {
        StringBuilder result = new StringBuilder();
        result
            .append(message)
            .append(" -- ");

        // The window is at most 40 characters, up to 20 before the caret, with unused room shifted
        // to the other side; for a 30-character statement and index 28, after is 2 and before
        // grows to 28.
        int before = Math.min(20, index);
        int after = Math.min(statement.length()-index, 40-before);
        before = Math.min(index, Math.max(before, 40-after));

        // Ellipses mark text cut off before or after the window.
        if (index-before > 0) { result.append("..."); }
        result.append(statement.substring(index-before, index));
        result.append("^");
        result.append(statement.substring(index, index+after));
        if (index+after < statement.length()) { result.append("..."); }

        return result.toString();
    }
    
    public ParseException(String message, String original, int index) {
        super(buildMessage(message, original, index));
    }
}
