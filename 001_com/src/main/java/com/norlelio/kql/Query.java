/*
 * Collects the parts of a query (filter expression, sort order, limit, offset and included
 * associations) into separate fields. The constructor sorts incoming clauses by runtime type;
 * getClauses turns the fields back into clause objects, and toString renders them as query text in
 * a fixed order. Setters return this where chaining is offered.
 */
package com.norlelio.kql;

import com.norlelio.kql.modeling.Association;
import com.norlelio.kql.modeling.Field;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Query {

    private Expression expression;
    private List<Field.SortItem> order;
    private Integer limit;
    private Integer offset;
    private Set<Association> includes;

    /**
     * A later Expression, Limit, Offset or Order replaces an earlier one, while Include clauses
     * accumulate into one insertion-ordered set; any other Clause, including a plain Clause,
     * throws.
     */
    public Query(Clause... operations) {
        for (Clause operation : operations) {
            if (operation instanceof Expression) {
                this.expression = (Expression)operation;
            } else if (operation instanceof Limit) {
                this.limit = ((Limit)operation).getLimit();
            } else if (operation instanceof Offset) {
                this.offset = ((Offset)operation).getOffset();
            } else if (operation instanceof Order) {
                this.order = ((Order)operation).getSortItems();
            } else if (operation instanceof Include) {
                if (this.includes == null) {
                    this.includes = new LinkedHashSet<Association>();
                }
                this.includes.addAll(((Include)operation).getAssociations());
            } else {
                throw new RuntimeException("Unexpected operation type: " + operation.getClass().getName());
            }
        }
    }

    /**
     * Emits one Include per association and skips an empty order or include set, so passing the
     * result back to the constructor rebuilds an equivalent Query.
     */
    public Clause[] getClauses() {
        List<Clause> results = new ArrayList<Clause>();
        if (this.expression != null) {
            results.add(this.expression);
        }
        if (this.order != null && !this.order.isEmpty()) {
            Field.SortItem[] sortItems = this.order.toArray(new Field.SortItem[0]);
            results.add(new Order(sortItems));
        }
        if (this.limit != null) {
            results.add(new Limit(this.limit));
        }
        if (this.offset != null) {
            results.add(new Offset(this.offset));
        }
        if (this.includes != null && !this.includes.isEmpty()) {
            for (Association a : this.includes) {
                results.add(new Include(a));
            }
        }
        return results.toArray(new Clause[results.size()]);
    }

    @Override
    public Query clone() {
        // The no-argument constructor leaves every field null; the order list and include set are
        // shared with this query, not copied.
        Query clone = new Query();
        clone.setExpression(this.expression);
        clone.setOrder(this.order);
        clone.setLimit(this.limit);
        clone.setOffset(this.offset);
        clone.setIncludes(this.includes);
        return clone;
    }

    public Expression getExpression() {
        return this.expression;
    }

    /**
     * An expression with no operands counts as absent, so toString skips it.
     */
    public boolean hasExpression() {
        return this.expression != null && !this.expression.getOperands().isEmpty();
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    /**
     * Combines with AND; if the current expression is already an AND, the new one joins it at the
     * same level.
     */
    public void addExpression(Expression expression) {
        if (this.expression == null) {
            this.expression = expression;
        } else {
            this.expression = Clause.and(this.expression, expression);
        }
    }

    public Integer getLimit() {
        return this.limit;
    }

    public boolean hasLimit() {
        return this.limit != null;
    }

    public Query setLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public Integer getOffset() {
        return this.offset;
    }

    public boolean hasOffset() {
        return this.offset != null;
    }

    public Query setOffset(Integer offset) {
        this.offset = offset;
        return this;
    }

    public List<Field.SortItem> getOrder() {
        return this.order;
    }

    public boolean hasOrder() {
        return this.order != null;
    }

    public Query setOrder(List<Field.SortItem> order) {
        this.order = order;
        return this;
    }

    public Set<Association> getIncludes() {
        return this.includes;
    }

    public boolean hasInclude(Association association) {
        return this.includes != null && this.includes.contains(association);
    }

    public boolean hasIncludes() {
        return this.includes != null && !this.includes.isEmpty();
    }

    public void setIncludes(Set<Association> includes) {
        this.includes = includes;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // Parts go in the order expression, ORDER BY, LIMIT, OFFSET, each later part with a
        // leading space, so a query without an expression renders starting with a space, e.g. "
        // LIMIT 10".
        if (hasExpression()) {
            buffer.append(getExpression().toString());
        }
        if (hasOrder()) {
            ArrayList<String> items = new ArrayList<String>();
            for (Field.SortItem item : getOrder()) {
              items.add(item.getField().getName() + " "  + (item.isAscending() ? "asc" : "desc"));
            }
            buffer.append(" ORDER BY ").append(StringUtils.join(items, ", "));
        }
        if (hasLimit()) {
            buffer.append(" LIMIT ").append(getLimit());
        }
        if (hasOffset()) {
            buffer.append(" OFFSET ").append(getOffset());
        }
        return buffer.toString();
    }
}
