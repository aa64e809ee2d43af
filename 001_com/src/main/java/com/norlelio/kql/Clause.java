/*
 * Static factory methods that build query pieces: boolean combinations of Expression objects, plus
 * Include, Limit, Offset and Order clauses that Query's constructor sorts by their runtime type.
 * The and, or and group factories share one rule: a single argument comes back unchanged, two or
 * more are wrapped in a new Expression, and none throws.
 */
package com.norlelio.kql;

import com.norlelio.kql.modeling.Association;
import com.norlelio.kql.modeling.Field;

public class Clause {

    /**
     * With one segment no AND node is made, so and(x) is just x; with more, the Expression
     * constructor flattens AND children, e.g. and(a, and(b, c)) yields one AND with operands a, b,
     * c.
     */
    public static Expression and(Expression... segments) {
        Expression result = null;
        if (segments.length == 1) {
            result = segments[0];
        } else if (segments.length > 1) {
            result = new Expression(Expression.Type.AND, (Object[]) segments);
        } else {
            throw new RuntimeException("The 'and' expression requires at least 1 subexpression.");
        }
        return result;
    }

    /**
     * A single segment is returned unwrapped, so it gets no GROUP node and no extra parentheses
     * when rendered.
     */
    public static Expression group(Expression... segments) {
        Expression result = null;
        if (segments.length == 1) {
            result = segments[0];
        } else if (segments.length > 1) {
            result = new Expression(Expression.Type.GROUP, (Object[]) segments);
        } else {
            throw new RuntimeException("The 'and' expression requires at least 1 subexpression.");
        }
        return result;
    }

    public static Expression or(Expression... segments) {
        Expression result = null;
        if (segments.length == 1) {
            result = segments[0];
        } else if (segments.length > 1) {
            result = new Expression(Expression.Type.OR, (Object[]) segments);
        } else {
            throw new RuntimeException("The 'and' expression requires at least 1 subexpression.");
        }
        return result;
    }

    /**
     * Always wraps, even with one segment, since NOT has meaning of its own; the constructor
     * requires exactly this one operand.
     */
    public static Expression not(Expression segment) {
        return new Expression(Expression.Type.NOT, segment);
    }

    public static Include include(Association... associations) {
        return new Include(associations);
    }

    public static Limit limit(int limit) {
        return new Limit(limit);
    }

    public static Offset offset(int offset) {
        return new Offset(offset);
    }

    public static Order orderBy(Field.SortItem... sortItems) {
        return new Order(sortItems);
    }
}
