/*
 * Extends ArrayList with a count and a more flag, both set by the caller and defaulting to 0 and
 * false.
 */
package com.norlelio.task.adapters;

import java.util.ArrayList;

public class RecordList<T> extends ArrayList<T> {
    
    private Integer count = 0;
    private Boolean more = false;
    
    public Integer count() {
        return this.count;
    }
    
    public void setCount(Integer count) {
        this.count = count;
    }
    
    public Boolean more() {
        return this.more;
    }
    
    public void setMore(Boolean more) {
        this.more = more;
    }
    
}
