package com.norlelio.commons.util;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

/**
 * Reads and writes instants as ISO-8601 text (for example 2024-01-31T12:00:00Z).
 */
public class InstantUtils {

    /**
     * Parses an ISO-8601 instant.
     * @param value the text
     * @return the instant
     * @throws java.time.format.DateTimeParseException if the text is not an ISO-8601 instant
     */
    public static Instant parse(String value) {
        return DateTimeFormatter.ISO_INSTANT.parse(value, Instant::from);
    }

    /**
     * Writes the instant as ISO-8601 text in UTC.
     * @param instant the instant
     * @return the text
     */
    public static String format(Instant instant) {
        return DateTimeFormatter.ISO_INSTANT.format(instant);
    }
}
