/*
 * Holds one named value about a source, with an optional link that stays null under the
 * two-argument constructor.
 */
package com.norlelio.task;

import org.apache.commons.lang3.StringUtils;

public class SourceDetail {
    private String link;
    private String name;
    private String value;

    public SourceDetail (String name, String value) {
        this.name = name;
        this.value = value;
    }
    
    public SourceDetail (String name, String value, String link) {
        this.link = link;
        this.name = name;
        this.value = value;
    }
    
    public String getLink() {
        return this.link;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getValue() {
        return this.value;
    }
    
    /**
     * False for a null, empty or whitespace-only link.
     */
    public boolean hasLink() {
        return StringUtils.isNotBlank(getLink());
    }

}
