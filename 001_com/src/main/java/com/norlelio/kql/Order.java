/*
 * An ordered, duplicate-free list of sort items kept in a LinkedHashSet, so the first occurrence
 * fixes position. Query copies items out through getSortItems, and prepend moves a field to the
 * front while dropping its other-direction entry.
 */
package com.norlelio.kql;

import com.norlelio.kql.modeling.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Order extends Clause {

    LinkedHashSet<Field.SortItem> sortItems;

    public Order(Field.SortItem... sortItems) {
        this.sortItems = new LinkedHashSet<Field.SortItem>(Arrays.asList(sortItems));
    }

    /**
     * Returns a copy, so changing the list does not change this Order.
     */
    public List<Field.SortItem> getSortItems() {
        return new ArrayList<Field.SortItem>(this.sortItems);
    }

    public void setSortItems(List<Field.SortItem> sortItems) {
        this.sortItems = new LinkedHashSet<Field.SortItem>(sortItems);
    }

    /**
     * Removes the field's existing ascending or descending item, then puts the new one first and
     * rebuilds the set to keep list order, e.g. [a ASC, b DESC] with b ASC prepended becomes [b
     * ASC, a ASC].
     */
    public void prepend(Field.SortItem sortItem) {
        if (this.sortItems.contains(sortItem.getField().ascending)) {
            this.sortItems.remove(sortItem.getField().ascending);
        } else if (this.sortItems.contains(sortItem.getField().descending)) {
            this.sortItems.remove(sortItem.getField().descending);
        }
        List<Field.SortItem> sortItemsList = new ArrayList<Field.SortItem>(this.sortItems);
        sortItemsList.add(0, sortItem);
        this.sortItems = new LinkedHashSet<Field.SortItem>(sortItemsList);
    }

    @Override
    public String toString() {
        List<String> itemStrings = new ArrayList<String>();
        for (Field.SortItem item : this.sortItems) {
            if (item.isAscending()) {
                itemStrings.add("'" + item.getField().getName() + "':ASC");
            } else {
                itemStrings.add("'" + item.getField().getName() + "':DESC");
            }
        }
        return String.format("Order: %s", StringUtils.join(itemStrings, ","));
    }
}
