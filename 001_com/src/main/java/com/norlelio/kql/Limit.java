package com.norlelio.kql;

/**
 * Clause that limits the number of records a query returns.
 */
public class Limit extends Clause {

    private int limit;

    /**
     * @param limit the largest number of records to return
     */
    public Limit(int limit) {
        this.limit = limit;
    }

    /**
     * Get the value of limit.
     * @return the value of limit
     */
    public Integer getLimit() {
        return limit;
    }
}
