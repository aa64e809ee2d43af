/*
 * Turns a KQL filter string into a tree of Expression objects bound to the fields of a model
 * class. parse runs the ANTLR lexer and parser over the text, then buildExpression walks the parse
 * tree recursively: wrapper, group and combination nodes recurse into their children, and
 * comparator nodes pass their leaf children to buildOperand. buildOperand resolves field names
 * against the model, maps nil to null and keeps literal values as text. Unrecognised node classes
 * and unknown field names end in a RuntimeException.
 */
package com.norlelio.kql.parsing;

import com.norlelio.kql.Expression;
import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.syntax.KqlExpressionLexer;
import com.norlelio.kql.syntax.KqlExpressionParser;
import com.norlelio.kql.syntax.KqlExpressionParser.AndContext;
import com.norlelio.kql.syntax.KqlExpressionParser.AtomContext;
import com.norlelio.kql.syntax.KqlExpressionParser.EndsWithContext;
import com.norlelio.kql.syntax.KqlExpressionParser.EqualToContext;
import com.norlelio.kql.syntax.KqlExpressionParser.ExpressionContext;
import com.norlelio.kql.syntax.KqlExpressionParser.FieldContext;
import com.norlelio.kql.syntax.KqlExpressionParser.GreaterThanContext;
import com.norlelio.kql.syntax.KqlExpressionParser.GreaterThanOrEqualToContext;
import com.norlelio.kql.syntax.KqlExpressionParser.GroupContext;
import com.norlelio.kql.syntax.KqlExpressionParser.InContext;
import com.norlelio.kql.syntax.KqlExpressionParser.LessThanContext;
import com.norlelio.kql.syntax.KqlExpressionParser.LessThanOrEqualToContext;
import com.norlelio.kql.syntax.KqlExpressionParser.LikeContext;
import com.norlelio.kql.syntax.KqlExpressionParser.LogicalContext;
import com.norlelio.kql.syntax.KqlExpressionParser.NilContext;
import com.norlelio.kql.syntax.KqlExpressionParser.NotContext;
import com.norlelio.kql.syntax.KqlExpressionParser.NotEqualToContext;
import com.norlelio.kql.syntax.KqlExpressionParser.OrContext;
import com.norlelio.kql.syntax.KqlExpressionParser.RelationalContext;
import com.norlelio.kql.syntax.KqlExpressionParser.StartsWithContext;
import com.norlelio.kql.syntax.KqlExpressionParser.ValueContext;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

public class KqlExpressionBuilder {
    /**
     * No error listener or strategy is set here, unlike in KqlOrderBuilder, so ANTLR's default
     * reporting and recovery apply to this parse.
     */
    public static Expression parse(Class<? extends Model> modelClass, String string) {
        ANTLRInputStream input = new ANTLRInputStream(string);
        KqlExpressionLexer lexer = new KqlExpressionLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        KqlExpressionParser parser = new KqlExpressionParser(tokens);

        Expression expression = buildExpression(modelClass, parser.expression());
        return expression;
    }

    private static Expression buildExpression(Class<? extends Model> modelClass, ParseTree node) {
        Expression result = null;

        // Expression, logical and relational contexts wrap a single alternative, so their result
        // is whatever their first child builds to.
        if (node instanceof ExpressionContext || node instanceof LogicalContext
                || node instanceof RelationalContext) {
            result = buildExpression(modelClass, node.getChild(0));
        }

        // Combination: AND, OR
        else if (node instanceof AndContext || node instanceof OrContext) {
            // Operands sit at even child indexes with operator tokens between them, so n children
            // hold (n + 1) / 2 operands; for a AND b AND c that is 5 children and 3
            // sub-expressions from children 0, 2 and 4.
            Object[] expressions = new Object[(node.getChildCount() + 1) / 2];
            for (int i=0; i<node.getChildCount(); i+=2) {
                expressions[i/2] = buildExpression(modelClass, node.getChild(i));
            }

            if (node instanceof AndContext) {
                result = new Expression(Expression.Type.AND, expressions);
            }
            else if (node instanceof OrContext) {
                result = new Expression(Expression.Type.OR, expressions);
            }
            else {
                throw new RuntimeException("Unexpected combination type: " + node.getClass().getSimpleName());
            }
        }

        // Group: ( expression )
        else if (node instanceof GroupContext) {
            // Only child 1, the inner expression, is built; the bracket tokens around it are
            // skipped.
            result = buildExpression(modelClass, node.getChild(1));
        }

        // Comparators
        else {
            Expression.Type type = null;

            // In
            if (node instanceof InContext) {
                List<Object> groupValues = new ArrayList<>();
                // Values are read from child 3 onward at every second index, skipping the first
                // three children and the separators between values; with seven children the values
                // come from indexes 3 and 5.
                for (int i=3; i<node.getChildCount(); i+=2) {
                    groupValues.add(buildOperand(modelClass, node.getChild(i)));
                }
                Object leftOperand = buildOperand(modelClass, node.getChild(0));
                // The right side is one Object[] holding every listed value, passed as a single
                // argument after the left operand.
                Object[] rightOperand = groupValues.toArray(new Object[groupValues.size()]);
                result = new Expression(Expression.Type.IN, leftOperand, rightOperand);
            }

            // Not
            else if (node instanceof NotContext) {
                // Only child 2 is read, and it is built as a full expression rather than an
                // operand, so NOT can wrap any nested combination.
                result = new Expression(Expression.Type.NOT, buildExpression(modelClass, node.getChild(2)));
            }

            // Everything else, two operands
            else {
                if (node instanceof EqualToContext) {
                    type = Expression.Type.EQUAL_TO;
                }
                else if (node instanceof EndsWithContext) {
                    type = Expression.Type.ENDS_WITH;
                }
                else if (node instanceof GreaterThanContext) {
                    type = Expression.Type.GREATER_THAN;
                }
                else if (node instanceof GreaterThanOrEqualToContext) {
                    type = Expression.Type.GREATER_THAN_OR_EQUAL_TO;
                }
                else if (node instanceof LessThanContext) {
                    type = Expression.Type.LESS_THAN;
                }
                else if (node instanceof LessThanOrEqualToContext) {
                    type = Expression.Type.LESS_THAN_OR_EQUAL_TO;
                }
                else if (node instanceof LikeContext) {
                    type = Expression.Type.LIKE;
                }
                else if (node instanceof NotEqualToContext) {
                    type = Expression.Type.NOT_EQUAL_TO;
                }
                else if (node instanceof StartsWithContext) {
                    type = Expression.Type.STARTS_WITH;
                }
                else {
                    throw new RuntimeException("Unknown syntax: " + node.getClass().getSimpleName());
                }
                // A comparator must have exactly three children, left operand, operator token and
                // right operand; the operator token is never read because the context class
                // already fixed the type.
                if (node.getChildCount() != 3) { throw new RuntimeException("Wrong number of operands for a comparator."); }
                Object[] operands = buildOperands(modelClass, node.getChild(0),node. getChild(2));
                result = new Expression(type, operands);
            }
        }

        return result;
    }

    private static Object[] buildOperands(Class<? extends Model> modelClass, ParseTree... trees) {
        Object[] results = new Object[trees.length];
        for (int i=0; i<trees.length; i++) {
            results[i] = buildOperand(modelClass, trees[i]);
        }
        return results;
    }

    /**
     * Resolves a comparison leaf to the value stored in the Expression: a Field for a field name,
     * null for nil, or the raw node text for a literal.
     */
    private static Object buildOperand(Class<? extends Model> modelClass, ParseTree node) {
        Object result = null;

        if (node instanceof AtomContext) {
            // Atom nodes are unwrapped to their first child and resolved again.
            return buildOperand(modelClass, node.getChild(0));
        }
        else if (node instanceof FieldContext) {
            String fieldName = node.getChild(0).getText();
            // The lookup uses the text of the field node's first child; a null result means the
            // model has no such field, which is rejected rather than stored.
            Field field = Model.getField(modelClass, fieldName);
            if (field == null) { throw new RuntimeException("Invalid field: " + fieldName); }
            result = field;
        }
        else if (node instanceof NilContext) {
            result = null;
        }
        else if (node instanceof ValueContext) {
            // Literals keep their source text unchanged; no conversion to numbers or other types
            // happens here.
            result = node.getText();
        }
        else {
            throw new RuntimeException("Unexpected operand: (" + node.getClass().getSimpleName() + ") " + node);
        }

        return result;
    }
}
