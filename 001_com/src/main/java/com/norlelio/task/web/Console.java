package com.norlelio.task.web;

/**
 * A console of the web application: a named area with a path that console
 * policy rules grant access to.
 */
public class Console {
    private final String name;
    private final String path;
    private final String slug;

    /**
     * Builds a console.
     * @param name the console name, as named by console policy rules
     * @param path the context relative path of the console
     */
    public Console(String name, String path) {
        this.name = name;
        this.path = path;
        this.slug = name.toLowerCase().replace(' ', '-');
    }

    /** @return the console name */
    public String getName() {
        return name;
    }

    /** @return the context relative path of the console */
    public String getPath() {
        return path;
    }

    /** @return the name lower-cased with dashes for spaces, e.g. "access-keys" */
    public String getSlug() {
        return slug;
    }
}
