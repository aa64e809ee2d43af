/*
 * Names the two system tree types. getValues builds a new mutable list on each call, in the order
 * Run Error then System Error.
 */
package com.norlelio.task;

import java.util.ArrayList;
import java.util.List;

public class SystemTree {
    public static class Type {

        public static final String RUN_ERROR = "Run Error";
        public static final String SYSTEM_ERROR = "System Error";

        public static List<String> getValues() {
            return new ArrayList<String>() {
                {
                    add(Type.RUN_ERROR);
                    add(Type.SYSTEM_ERROR);
                }
            };
        }
    }
}
