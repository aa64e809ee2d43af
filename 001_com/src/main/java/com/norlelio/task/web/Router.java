/*
 * Holds fixed route strings for the application's views, installer pages and static resources,
 * plus two external help addresses, as constants that other classes compare against or redirect
 * to.
 */
package com.norlelio.task.web;

public class Router {

    // Main routes
    public static final String Dashboard = "/app";
    public static final String Login = "/app/login";
    public static final String Logout = "/app/logout";

    // Admin views
    public static final String Categories = "/app/categories";
    public static final String Engine = "/app/engine";
    public static final String Executions = "/app/executions";
    public static final String Groups = "/app/groups";
    public static final String Handlers = "/app/handlers";
    public static final String Logs = "/app/logs";
    public static final String PolicyRules = "/app/policy-rules";
    public static final String SourceRoots = "/app/sources";
    public static final String TaskExceptions = "/app/exceptions";
    public static final String Trees = "/app/trees";
    public static final String Users = "/app/users";
    public static final String SetupSystem = "/app/setup/system";
    public static final String Environment = "/app/environment";

    // Resource paths
    public static final String StaticResources = "/resources/";

    // Installer paths
    public static final String Installer = "/app/installer";
    public static final String InstallerWelcome = "/app/installer/welcome";
    /**
     * TaskBaseFilter redirects non-JSON requests here when the configured schema comparison is
     * positive, and to the older-version page below when it is negative.
     */
    public static final String InstallerNewerVersion = "/app/installer/newer-version";
    public static final String InstallerOlderVersion = "/app/installer/older-version";

    // Online help URLs
    public static final String COMMUNITY = "http://community.example";
    /**
     * Unlike the routes above, this and the community address point outside the application.
     */
    public static final String COMMUNITY_CONSOLE_HELP = "http://help.example/task40/consoles/";

}
