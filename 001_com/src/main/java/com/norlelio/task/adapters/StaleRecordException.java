/*
 * Builds the message for a save that ran into a stale record, and tags both constructors with the
 * "stale_record" error key. When no current record is given, the message says that "<Model> #<id>
 * does not exist." Otherwise it names who last updated the record and how long before the stale
 * timestamp that update was.
 */
package com.norlelio.task.adapters;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

public class StaleRecordException extends AdapterException {
    private static final Long MILLISECONDS_IN_SECOND = 1000L;
    
    private String message = null;
    
    public StaleRecordException(String message) {
        super(message);
        super.setErrorKey("stale_record");
    }
    
    public StaleRecordException(Class recordClass, Long recordId, Date staleRecordUpdatedAt, BaseModel record, Exception cause) {
        super(buildMessage(recordClass, recordId, staleRecordUpdatedAt, record), cause);
        super.setErrorKey("stale_record");
    }
    
    private static String buildMessage(Class recordClass, Long recordId, Date staleRecordUpdatedAt, BaseModel record) {
        StringBuilder builder = new StringBuilder();
        if (record == null) {
            builder.append(StringUtils.capitalize(
                BaseModel.humanizeClass(recordClass)
            ));
            builder.append(" #").append(recordId).append(" does not exist.");
        } else {
            // Math.abs makes the gap positive whichever timestamp is later. For example, 1,500 ms
            // and 1,050 ms give 450.
            Long elapsedTime = Math.abs(staleRecordUpdatedAt.getTime() - record.getUpdatedAt().getTime());
            String duration;
            // The word format only counts down to whole seconds, so gaps under one second use the
            // millisecond pattern instead (450 gives "450 milliseconds"). Larger gaps drop zero
            // units at both ends, so 90,000 gives "1 minute 30 seconds".
            if (elapsedTime < MILLISECONDS_IN_SECOND) {
                duration = DurationFormatUtils.formatDuration(elapsedTime, "S' milliseconds'");
            } else {
                duration = DurationFormatUtils.formatDurationWords(elapsedTime, true, true);
            }
            builder.append(StringUtils.capitalize(
                BaseModel.humanizeClass(recordClass)
            ));
            builder.append(" #").append(recordId);
            builder
                .append(" was updated by ")
                .append(record.getUpdatedBy());
            builder
                .append(" ")
                .append(duration)
                .append(" ago.");
        }
        return builder.toString();
    }
}
