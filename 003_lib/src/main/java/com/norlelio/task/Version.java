package com.norlelio.task;

public class Version {
    private static final String version = "6.1.5";
    private static final String releaseDate = "2026-08-01";
    private static final String databaseTag = version + " (" + releaseDate + ")";
    public static String getVersion() { return version; }

    /**
     * Returns the release date (yyyy-MM-dd); database schemas are compared by it.
     * @return the release date
     */
    public static String getReleaseDate() { return releaseDate; }

    /**
     * Returns the tag of the database schema this release expects: the tag of
     * the last tagDatabase change set, "VERSION (RELEASE DATE)".
     * @return the database tag
     */
    public static String getDatabaseTag() { return databaseTag; }

    /**
     * Returns the version with its release date, as reported by the APIs.
     * @return the full version string
     */
    public static String getFullVersionString() { return version + " (released " + releaseDate + ")"; }
}
