/*
 * Keeps a registry of named web consoles, each built from a display name and a path and indexed by
 * both name and slug in insertion-ordered maps. The constants below register every built-in
 * console as the class initializes. The nested Groups arrays bundle those same instances into
 * named sets. Lookups return the shared instances, while the list getters return fresh copies.
 */
package com.norlelio.task.web;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Consoles {

    /**
     * Both maps must be declared above the register calls: static initializers run in source
     * order, so moving the maps lower would leave them null when the constants are built.
     */
    public static LinkedHashMap<String,Console> consolesByName = new LinkedHashMap<String,Console>();
    public static LinkedHashMap<String,Console> consolesBySlug = new LinkedHashMap<String,Console>();


    /**
     * Stores the new console under both keys. A repeated name or slug replaces the earlier entry
     * in that map but keeps its original position, because LinkedHashMap keeps first-insertion
     * order on a re-put.
     */
    public static Console register(String consoleName, String consolePath) {
        Console console = new Console(consoleName, consolePath);
        consolesByName.put(console.getName(), console);
        consolesBySlug.put(console.getSlug(), console);
        return console;
    }

    public static Console getConsoleByName(String consoleName) {
        return consolesByName.get(consoleName);
    }

    /**
     * Returns null when no console has that slug.
     */
    public static Console getConsoleBySlug(String slug) {
        return consolesBySlug.get(slug);
    }

    /**
     * Copies the values so callers can change the list without touching the registry. The order is
     * registration order, so Dashboard comes first and ApiV2 last.
     */
    public static List<Console> getConsoles() {
        return new ArrayList<Console>(consolesByName.values());
    }

    public static List<String> getConsoleNames() {
        return new ArrayList<String>(consolesByName.keySet());
    }

    /**
     * Reading any of these fields initializes the class, which fills both maps with every console
     * at once.
     */
    public static final Console DASHBOARD = register("Dashboard", "/app/dashboard");
    public static final Console RUNS = register("Runs", "/app/runs");
    public static final Console ERRORS = register("Errors", "/app/errors");
    public static final Console STAGED = register("Staged", "/app/staged");
    public static final Console TREES = register("Trees", "/app/trees");
    public static final Console ROUTINES = register("Routines", "/app/routines");
    public static final Console HANDLERS = register("Handlers", "/app/handlers");
    public static final Console USERS = register("Users", "/app/users");
    public static final Console GROUPS = register("Groups", "/app/groups");
    public static final Console ACCESS_KEYS = register("Access Keys", "/app/access-keys");
    public static final Console CONSOLE_ACCESS = register("Console Access", "/app/console-access");
    public static final Console POLICY_RULES = register("Policy Rules", "/app/policy-rules");
    public static final Console ENGINE = register("Engine", "/app/engine");
    public static final Console SETUP = register("Setup", "/app/setup");
    public static final Console SOURCES = register("Sources", "/app/sources");
    public static final Console CATEGORIES = register("Categories", "/app/categories");
    public static final Console ENVIRONMENT = register("Environment", "/app/environment");
    public static final Console LOGS = register("Logs", "/app/logs");
    public static final Console SYSTEM_ERRORS = register("System Errors", "/app/system-errors");
    public static final Console APIV2 = register("ApiV2", "/app/api/v2");


    /**
     * These arrays hold the same instances as the registry, so a console looked up by slug is
     * identical (==) to its entry here.
     */
    public static final class Groups {
        public static final Console[] DASHBOARD = new Console[] {
            Consoles.DASHBOARD
        };
        public static final Console[] ACTIVITY = new Console[] {
            Consoles.RUNS,
            Consoles.ERRORS,
            Consoles.STAGED
        };
        public static final Console[] BUILD = new Console[] {
            Consoles.TREES,
            Consoles.ROUTINES,
            Consoles.HANDLERS
        };
        public static final Console[] PERMISSIONS = new Console[] {
            Consoles.USERS,
            Consoles.GROUPS,
            Consoles.ACCESS_KEYS,
            Consoles.CONSOLE_ACCESS,
            Consoles.POLICY_RULES
        };
        public static final Console[] ADMIN = new Console[] {
            Consoles.ENGINE,
            Consoles.SETUP,
            Consoles.SOURCES,
            Consoles.CATEGORIES,
            Consoles.ENVIRONMENT,
            Consoles.LOGS,
            Consoles.SYSTEM_ERRORS
        };
    }

}
