/*
 * Holds an immutable key, message and payload for one notice, and orders notices by comparing
 * their keys as strings, so a sorted collection lists them alphabetically by key.
 */
package com.norlelio.task.models;

/**
 * A notice shown to administrators (NoticeService), ordered by key.
 */
public class Notice implements Comparable<Notice> {
    private final String key;
    private final String message;
    private final Object data;

    public Notice(String key, String message, Object data) {
        this.key = key;
        this.message = message;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public int compareTo(Notice other) {
        // Lexical comparison of keys: for example "a2" sorts before "b1", and equal keys give 0.
        return key.compareTo(other.key);
    }
}
