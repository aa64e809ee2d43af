/*
 * Turns a KQL sort statement into an Order, a list of ascending or descending sort items for
 * fields of a model class. parse installs ParseErrorListener and ParseErrorStrategy so any syntax
 * error surfaces as a ParseException pointing into the statement, then buildOrder checks each
 * named field against the model.
 */
package com.norlelio.kql.parsing;

import com.norlelio.kql.Order;
import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.syntax.KqlOrderLexer;
import com.norlelio.kql.syntax.KqlOrderParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.apache.commons.lang3.StringUtils;

public class KqlOrderBuilder {
    public static Order parse(Class<? extends Model> modelClass, String statement) throws ParseException {
        ANTLRInputStream input = new ANTLRInputStream(statement);
        KqlOrderLexer lexer = new KqlOrderLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);

        // Setup the parser with our custom error listener and error handling
        // strategy
        KqlOrderParser parser = new KqlOrderParser(tokens);
        // Removing the default listeners first leaves ParseErrorListener as the only one, so
        // errors are not also printed to the console.
        parser.removeErrorListeners();
        parser.addErrorListener(new ParseErrorListener(statement));
        parser.setErrorHandler(new ParseErrorStrategy());

        Order order = buildOrder(modelClass, parser.order(), statement);
        return order;
    }

    private static Order buildOrder(Class<? extends Model> modelClass, KqlOrderParser.OrderContext node, String statement) throws ParseException {
        List<Field.SortItem> sortItems = new ArrayList<Field.SortItem>();
        // Ordered fields are at even child indexes with separator tokens between them.
        for (int i=0; i<node.getChildCount(); i+=2) {
            KqlOrderParser.OrderedFieldContext orderedFieldContext = (KqlOrderParser.OrderedFieldContext)node.getChild(i);
            
            // Drops the first and last character of the field token, the quotes, so "name" becomes
            // name; a token of two quotes alone gives an empty name.
            String fieldName = StringUtils.substring(orderedFieldContext.FIELD().getText(), 1, -1);
            
            if (StringUtils.isBlank(fieldName)) {
                // Adjust the index because the returned index includes the quote.
                int startIndex = orderedFieldContext.getStart().getStartIndex() + 1;
                throw new ParseException("Invalid empty field name", statement, startIndex);
            }

            Field field = Model.getField(modelClass, fieldName);
            if (Model.getField(modelClass, fieldName) == null) {
                // Adjust the index because the returned index includes the quote.
                int startIndex = orderedFieldContext.getStart().getStartIndex() + 1;
                throw new ParseException("Invalid field name \"" + fieldName + "\"", statement, startIndex);
            }
            // A DESC token selects the field's descending item; without it the ascending item is
            // used.
            if (orderedFieldContext.DESC() != null) {
                sortItems.add(field.descending);
            }
            else {
                sortItems.add(field.ascending);
            }
        }
        return new Order(sortItems.toArray(new Field.SortItem[sortItems.size()]));
    }
}
