/*
 * Builds query predicates as an operator type plus an ordered operand list, and renders them as
 * query text. The constructor checks the operand count for each type and flattens same-type AND/OR
 * children, so chains of conjunctions stay one level deep. toString walks the tree recursively.
 * AND and OR join their children and wrap any AND, OR or GROUP child in parentheses. Comparison
 * types render their operands through the private toString(Object) helper, which puts single
 * quotes around field names and double quotes around strings.
 */
package com.norlelio.kql;

import com.norlelio.kql.modeling.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Expression extends Clause {

    /**
     * The set of valid Types of expressions
     */
    public static enum Type {
        AND,
        ENDS_WITH,
        EQUAL_TO,
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL_TO,
        GROUP,
        IN,
        LESS_THAN,
        LESS_THAN_OR_EQUAL_TO,
        LIKE,
        NOT,
        NOT_EQUAL_TO,
        OR,
        STARTS_WITH;
    }

    private Type type;
    /**
     * Order is significant: the first operand is the left-hand side of a comparison and the second
     * is the right-hand side or value.
     */
    private List<Object> operands = new ArrayList<Object>();

    /**
     * NOT needs exactly one operand, GROUP and IN need at least one, and every other comparison
     * type needs exactly two; a wrong count throws RuntimeException. AND and OR accept any count,
     * including zero.
     */
    public Expression(Type type, Object... operands) {
        this.type = type;
        if (type == Type.NOT) {
            if (operands.length == 1) {
                this.operands.addAll(Arrays.asList(operands));
            } else {
                throw new RuntimeException("Operations of type \"" + type.toString() + "\" must have exactly one operand.");
            }
        } else if (type == Type.AND || type == Type.OR) {
            // Flatten nested operations of the same type
            for (Object o : operands) {
                // A child of the same type already flattened its own operands when it was
                // constructed, so one level of merging keeps the list flat. AND(a, AND(b, c))
                // stores [a, b, c], while an OR child inside an AND is kept whole.
                if (o instanceof Expression && ((Expression)o).getType() == type) {
                    this.operands.addAll(((Expression)o).getOperands());
                } else {
                    this.operands.add(o);
                }
            }
        } else if (type == Type.GROUP || type == Type.IN) {
            if (operands.length >= 1) {
                this.operands.addAll(Arrays.asList(operands));
            } else {
                throw new RuntimeException("Operations of type \"" + type.toString() + "\" must have at least one operand.");
            }
        } else {
            if (operands.length == 2) {
                this.operands.addAll(Arrays.asList(operands));
            } else {
                throw new RuntimeException("Operations of type \"" + type.toString() + "\" require exactly two operands.");
            }
        }
    }

    public Expression and(Expression expression) {
        // This expression becomes the first operand of the combination.
        return and(this, expression);
    }

    public Expression or(Expression expression) {
        return or(this, expression);
    }

    @Override
    public Object clone() {
        // Rebuilding through the constructor gives a new operand list and re-runs the count checks
        // and flattening, but the operand objects themselves are shared with the original.
        return new Expression(this.type, this.operands.toArray(new Object[this.operands.size()]));
    }

    public Type getType() {
        return this.type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void addOperand(Object operand) {
        // The operand list can be null after setOperands(null), so it is recreated here before
        // adding.
        if (this.operands == null) {
            this.operands = new ArrayList<Object>();
        }
        this.operands.add(operand);
    }

    public List<Object> getOperands() {
        return this.operands;
    }

    public void setOperands(List<Object> operands) {
        // The list is stored as given, with no count check, so later changes to the caller's list
        // show up in this expression.
        this.operands = operands;
    }

    public Object getFirstOperand() {
        Object result = null;
        // This returns null instead of throwing when there are too few operands; getSecondOperand
        // does the same.
        if (this.operands.size() >= 1) {
            result = this.operands.get(0);
        }
        return result;
    }

    public Object getSecondOperand() {
        Object result = null;
        if (this.operands.size() >= 2) {
            result = this.operands.get(1);
        }
        return result;
    }

    private static boolean isNested(Expression expression) {
        boolean result = false;
        // AND, OR and GROUP children are the ones that get wrapped in parentheses when printed
        // inside an AND or an OR.
        if (expression.getType() == Expression.Type.AND) {
            result = true;
        } else if (expression.getType() == Expression.Type.GROUP) {
            result = true;
        } else if (expression.getType() == Expression.Type.OR) {
            result = true;
        }
        return result;
    }

    public static void main(String[] args) {
        Field f1 = new Field(Expression.class, "f1", String.class);
        Field f2 = new Field(Expression.class, "f2", String.class);
        Field f3 = new Field(Expression.class, "f3", String.class);

        // Each line prints the query text for a combination of equality conditions on three string
        // fields.
        System.out.println(and(f1.equalTo("1"), f2.equalTo("2")));
        System.out.println(and(f1.equalTo("1"), and(f2.equalTo("2"), f3.equalTo("3"))));
        System.out.println(and(f1.equalTo("1"), f2.equalTo("2"), and(f3.equalTo("3"), f3.notEqualTo("4"))));
        System.out.println(and(f1.equalTo("1"), or(f2.equalTo("2"), f3.equalTo("3"))));
    }

    @Override
    public String toString() {
        String result = null;

        switch (this.type) {

            case AND: {
                List<String> andOperations = new ArrayList<String>();
                for (Object o : getOperands()) {
                    // For operands [a, b, OR(c, d)], the result is a AND b AND (c OR d).
                    if (isNested((Expression)o)) {
                        andOperations.add("(" + o.toString() + ")");
                    } else {
                        andOperations.add(o.toString());
                    }
                }
                result = StringUtils.join(andOperations, " AND ");
                break;
            }

            case GROUP: {
                // A group renders as the AND of its operands, wrapped in one extra pair of
                // parentheses.
                result = "(" + and(getOperands().toArray(new Expression[getOperands().size()])) + ")";
                break;
            }

            case NOT: {
                // The operand's own toString is used here rather than the quoting helper.
                result = "NOT(" + getFirstOperand().toString() + ")";
                break;
            }

            case OR: {
                List<String> orOperations = new ArrayList<String>();
                for (Object o : getOperands()) {
                    if (isNested((Expression)o)) {
                        orOperations.add("(" + o.toString() + ")");
                    } else {
                        orOperations.add(o.toString());
                    }
                }
                result = StringUtils.join(orOperations, " OR ");
                break;
            }

            case EQUAL_TO: {
                // A Field named f1 compared with the string 1 renders as 'f1' = "1".
                result = this.toString(getFirstOperand()) + " = " + this.toString(getSecondOperand());
                break;
            }

            case NOT_EQUAL_TO: {
                result = this.toString(getFirstOperand()) + " != " + this.toString(getSecondOperand());
                break;
            }

            case GREATER_THAN: {
                result = this.toString(getFirstOperand()) + " > " + this.toString(getSecondOperand());
                break;
            }

            case GREATER_THAN_OR_EQUAL_TO: {
                result = this.toString(getFirstOperand()) + " >= " + this.toString(getSecondOperand());
                break;
            }

            case IN: {
                List<String> strings = new ArrayList<String>();
                // The second operand is treated as an array of values, and each value is formatted
                // by the helper. For f1 with {"a", 2}, the result is 'f1' IN ("a", 2).
                for (Object o : (Object[])getSecondOperand()) {
                    strings.add(this.toString(o));
                }
                String joined = StringUtils.join(strings, ", ");
                result = this.toString(getFirstOperand()) + " IN (" + joined + ")";
                break;
            }

            case LESS_THAN: {
                result = this.toString(getFirstOperand()) + " < " + this.toString(getSecondOperand());
                break;
            }

            case LESS_THAN_OR_EQUAL_TO: {
                result = this.toString(getFirstOperand()) + " <= " + this.toString(getSecondOperand());
                break;
            }

            case ENDS_WITH: {
                // Each pattern type has its own operator: ENDS_WITH uses =~, STARTS_WITH uses ~=
                // and LIKE uses ~=~.
                result = this.toString(getFirstOperand()) + " =~ " + this.toString(getSecondOperand());
                break;
            }

            case LIKE: {
                result = this.toString(getFirstOperand()) + " ~=~ " + this.toString(getSecondOperand());
                break;
            }

            case STARTS_WITH: {
                result = this.toString(getFirstOperand()) + " ~= " + this.toString(getSecondOperand());
                break;
            }

            default: {
                // Every current constant has a case, so this is reached only by a constant added
                // to Type without a matching case.
                throw new RuntimeException("Unknown type \"" + this.type + "\".");
            }
        }

        return result;
    }

    private String toString(Object object) {
        String result = null;
        // A null operand yields null, which string concatenation prints as the text null.
        if (object != null) {
            if (object instanceof Field) {
                result = "'" + ((Field)object).getName() + "'";
            } else if (object instanceof String) {
                result = "\"" + object + "\"";
            } else if (object instanceof Number) {
                result = object.toString();
            } else {
                try {
                    // Any other type falls back to String.valueOf, so a Boolean operand renders as
                    // true or false with no quotes.
                    result = String.valueOf(object);
                } catch (Exception e) {
                    throw new RuntimeException("Unknown operand type \"" + object + "\".");
                }
            }
        }
        return result;
    }
}
