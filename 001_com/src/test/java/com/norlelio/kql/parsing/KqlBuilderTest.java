/*
 * Checks that KQL text parsed against a model class turns into expressions, orders and queries
 * whose text forms match fixed strings. It also checks that fields resolve to the model's own
 * Field instances, and that bad input fails with exact messages. Expression tests go through the
 * parse helper, which always uses TaskLock. Order tests pass the same LOCK class to
 * KqlOrderBuilder directly.
 */
package com.norlelio.kql.parsing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.kql.Query;
import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.task.models.TaskLock;

import org.junit.jupiter.api.Test;

/**
 * KQL text through KqlExpressionBuilder and KqlOrderBuilder, on the TaskLock model (as the engine
 * passes a model class from Ruby, where the generic bound of the class parameter does not apply).
 */
class KqlBuilderTest {

    /** Stands for Trigger, whose "Selection Criterion" the default trigger query names. */
    public static class Staged extends Model {
        /**
         * The parser must resolve the quoted name in the query text to this exact instance, as the
         * assertSame check on the first operand shows.
         */
        public static final Field SELECTION_CRITERION = new Field(Staged.class, "Selection Criterion");
    }

    /**
     * Casting through Class<?> lets this compile whatever TaskLock's declared supertype is. The
     * unchecked warning is suppressed because the cast is not checked at run time.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Model> LOCK = (Class<? extends Model>) (Class<?>) TaskLock.class;

    private static Expression parse(String kql) {
        return KqlExpressionBuilder.parse(LOCK, kql);
    }

    @Test
    void buildsEachOperatorAndReadsItsOwnText() {
        // Each pair is raw input and its expected text. The output adds spaces around operators,
        // upper-cases OR, AND and NOT, and wraps an AND inside an OR in parentheses, showing that
        // AND binds tighter.
        String[][] cases = {
            {"'Node Id'=\"a\"", "'Node Id' = \"a\""},
            {"'Node Id' != \"a\"", "'Node Id' != \"a\""},
            {"'Node Id'>\"a\"", "'Node Id' > \"a\""},
            {"'Node Id'>=\"a\"", "'Node Id' >= \"a\""},
            {"'Node Id'<\"a\"", "'Node Id' < \"a\""},
            {"'Node Id'<='Loop Index'", "'Node Id' <= 'Loop Index'"},
            {"'Node Id' ~=~ \"a b\"", "'Node Id' ~=~ \"a b\""},
            {"'Node Id'~=\"a\"", "'Node Id' ~= \"a\""},
            {"'Node Id'=~\"a\"", "'Node Id' =~ \"a\""},
            {"'Node Id' IN (\"a\",\"b\")", "'Node Id' IN (\"a\", \"b\")"},
            {"'Node Id'=\"a\" or 'Node Id'=\"b\" AND 'Loop Index'=\"c\"",
                "'Node Id' = \"a\" OR ('Node Id' = \"b\" AND 'Loop Index' = \"c\")"},
            {"('Node Id'=\"a\" or 'Node Id'=\"b\") and not('Loop Index'=\"c\")",
                "('Node Id' = \"a\" OR 'Node Id' = \"b\") AND NOT('Loop Index' = \"c\")"},
        };
        for (String[] c : cases) {
            assertEquals(c[1], parse(c[0]).toString(), c[0]);
            // Parsing the expected text must give the same text back, so the printed form is
            // stable when read again.
            assertEquals(c[1], parse(c[1]).toString(), c[1]);
        }

        // Clause.group joins the two expressions with AND and wraps the whole result in
        // parentheses. The left-hand OR keeps its own parentheses.
        assertEquals("(('Node Id' = \"a\" OR 'Node Id' = \"b\") AND 'Loop Index' = \"c\")",
            Clause.group(parse("'Node Id'=\"a\" or 'Node Id'=\"b\""), parse("'Loop Index'=\"c\"")).toString());

        Expression in = parse("'Node Id' in (\"a\", null)");
        assertEquals(Expression.Type.IN, in.getType());
        assertSame(TaskLock.NODE_ID, in.getFirstOperand());
        // A null in an IN list stays a Java null inside the Object[] second operand.
        assertArrayEquals(new Object[] {"a", null}, (Object[]) in.getSecondOperand());

        Expression like = parse("'Loop Index' ~=~ \"x\"");
        assertEquals(Expression.Type.LIKE, like.getType());
        assertSame(TaskLock.LOOP_INDEX, like.getFirstOperand());

        // An unknown quoted field name is rejected with the field name in the message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> parse("'Nope'=\"a\""));
        assertEquals("Invalid field: Nope", e.getMessage());
    }

    @Test
    void defaultTriggerQueryMakesAQuery() {
        Expression e = KqlExpressionBuilder.parse(Staged.class, "'Selection Criterion'=null");
        assertEquals(Expression.Type.EQUAL_TO, e.getType());
        assertSame(Staged.SELECTION_CRITERION, e.getFirstOperand());
        assertNull(e.getSecondOperand());

        // Unlike the expression, the ORDER BY text prints the field name unquoted with a
        // lower-case direction. The clause count includes the expression itself, so it is four.
        Query query = new Query(e, Clause.orderBy(Staged.SELECTION_CRITERION.descending), Clause.limit(5), Clause.offset(10));
        assertEquals("'Selection Criterion' = null ORDER BY Selection Criterion desc LIMIT 5 OFFSET 10",
            query.clone().toString());
        assertEquals(4, query.getClauses().length);
    }

    @Test
    void buildsOrder() {
        // A field with no direction defaults to ASC, and "asc" is accepted in lower case.
        assertEquals("Order: 'Node Id':DESC,'Loop Index':ASC,'Created By':ASC",
            KqlOrderBuilder.parse(LOCK, "'Node Id':DESC, 'Loop Index':asc,'Created By'").toString());
    }

    @Test
    void malformedOrderSaysWhereAndWhy() {
        // Each message ends with " -- " and the input, with a caret at the point of failure: at
        // the end after a trailing comma, and before the opening quote of an unterminated name.
        String[][] cases = {
            {"'Node Id',", "Expected FIELD -- 'Node Id',^"},
            {"'Node Id'!", "Unexpected character \"!\" -- 'Node Id'^!"},
            {"'Node Id':up", "Unexpected characters \"up\" -- 'Node Id':^up"},
            {"'Node Id' 'Loop Index'", "Unexpected \"'Loop Index'\" -- 'Node Id' ^'Loop Index'"},
            {"'Node Id", "Unterminated single quote -- ^'Node Id"},
            {"''", "Invalid empty field name -- '^'"},
            {"'Nope'", "Invalid field name \"Nope\" -- '^Nope'"},
        };
        for (String[] c : cases) {
            ParseException e = assertThrows(ParseException.class, () -> KqlOrderBuilder.parse(LOCK, c[0]), c[0]);
            assertEquals(c[1], e.getMessage(), c[0]);
        }
    }
}
