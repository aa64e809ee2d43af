package com.norlelio.core.v1.logging;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;

/**
 * Sets logging context values (MDC) for a stretch of code: every setContext
 * is paired with a popContext (in a finally block) that restores the values
 * the keys had before.
 */
public class LoggingUtils {
    private static final ThreadLocal<Deque<Map<String,String>>> PREVIOUS_VALUES =
        ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Puts the context values into the MDC of this thread.
     * @param context the values by key
     */
    public static void setContext(Map<String,String> context) {
        Map<String,String> previous = new HashMap<>();
        for (Map.Entry<String,String> entry : context.entrySet()) {
            previous.put(entry.getKey(), MDC.get(entry.getKey()));
            MDC.put(entry.getKey(), entry.getValue());
        }
        PREVIOUS_VALUES.get().push(previous);
    }

    /**
     * Restores the values that the last setContext of this thread replaced.
     */
    public static void popContext() {
        Deque<Map<String,String>> stack = PREVIOUS_VALUES.get();
        if (stack.isEmpty()) return;
        for (Map.Entry<String,String> entry : stack.pop().entrySet()) {
            if (entry.getValue() == null) MDC.remove(entry.getKey());
            else MDC.put(entry.getKey(), entry.getValue());
        }
    }
}
