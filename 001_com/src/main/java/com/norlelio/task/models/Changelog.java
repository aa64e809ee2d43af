package com.norlelio.task.models;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * A row of Liquibase's change log history table (read only). Each release
 * ends with a tagDatabase change set whose tag holds the release's version
 * and release date (yyyy-MM-dd).
 */
@Immutable
@Entity(name = "db_changelogs")
@Table(name = "db_changelogs")
public class Changelog implements Serializable {
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)+)");
    private static final Pattern RELEASE_DATE_PATTERN = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})");

    private String id;
    private String author;
    private String filename;
    private String description;
    private String tag;

    @Id
    @Column(name = "id")
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "author")
    public String getAuthor() {
        return author;
    }
    public void setAuthor(String author) {
        this.author = author;
    }

    @Column(name = "filename")
    public String getFilename() {
        return filename;
    }
    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Column(name = "description")
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    @Column(name = "tag")
    public String getTag() {
        return tag;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns the newest of the given database tags with the version and
     * release date read from it ("tag", "version" and "release-date"; all
     * null when there is no tag, "Unknown" version and a null release date
     * when the tag cannot be read).
     */
    public static Map<String, Object> getLatestTag(List<String> tags) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("tag", null);
        result.put("version", null);
        result.put("release-date", null);
        for (String tag : tags) {
            Matcher version = VERSION_PATTERN.matcher(tag == null ? "" : tag);
            Matcher releaseDate = RELEASE_DATE_PATTERN.matcher(tag == null ? "" : tag);
            String date = releaseDate.find() ? releaseDate.group(1) : null;
            String latestDate = (String)result.get("release-date");
            if (result.get("tag") == null || latestDate == null || (date != null && date.compareTo(latestDate) >= 0)) {
                result.put("tag", tag);
                result.put("version", version.find() ? version.group(1) : "Unknown");
                result.put("release-date", date);
            }
        }
        return result;
    }
}
