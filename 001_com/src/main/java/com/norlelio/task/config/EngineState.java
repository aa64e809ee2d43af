/*
 * Holds the name of the single engine-state setting and its two allowed values, "Running" and
 * "Stopped", as constants.
 */
package com.norlelio.task.config;

import java.util.ArrayList;
import java.util.List;

public class EngineState {
    public static class Values {
        public static final String RUNNING = "Running";
        public static final String STOPPED = "Stopped";
    }
    
    public static final String ENGINE_STATE = "Engine State";
    public static List<String> getNames() {
        return new ArrayList<String>() {{
            add(ENGINE_STATE);
        }};
    }
}
