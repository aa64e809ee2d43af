package com.norlelio.kql;

/**
 * Clause that skips the first records a query would return.
 */
public class Offset extends Clause {

    private int offset;

    /**
     * @param offset the number of records to skip
     */
    public Offset(int offset) {
        this.offset = offset;
    }

    /**
     * Get the value of offset.
     * @return the value of offset
     */
    public Integer getOffset() {
        return offset;
    }
}
