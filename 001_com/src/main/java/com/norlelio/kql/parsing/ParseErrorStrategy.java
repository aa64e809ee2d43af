/*
 * Replaces ANTLR's default error recovery with fail-fast behaviour: each error is reported to the
 * parser's listeners and then thrown, so parsing stops at the first problem.
 */
package com.norlelio.kql.parsing;

import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.InputMismatchException;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.IntervalSet;

public class ParseErrorStrategy extends DefaultErrorStrategy {
    
    @Override
    public void recover(Parser parser, RecognitionException re) {
        ParseError e = new ParseError(parser, re);
        // With ParseErrorListener attached, its ParseException is thrown during this notification,
        // so the throw below is reached only if every listener returns.
        parser.notifyErrorListeners(parser.getCurrentToken(), re.getMessage(), e);
        throw e;
    }

    /**
     * Left empty so the parser never skips tokens to resynchronise before a rule.
     */
    @Override
    public void sync(Parser parser) {}
    
    /**
     * Instead of inserting or deleting a token to repair a mismatch, reports it and throws.
     */
    @Override
    public Token recoverInline(Parser parser) throws RecognitionException
    {
        ParseError e = new ParseError(parser,
            new InputMismatchException(parser));
        parser.notifyErrorListeners(parser.getCurrentToken(), "", e);
        throw e;
    }
    
    public static class ParseError extends RecognitionException {
        private RecognitionException cause;
        private IntervalSet expectedTokens;
            
        public ParseError(Parser parser, RecognitionException cause) {
            super((Recognizer)parser, parser.getInputStream(), parser.getContext());
            this.cause = cause;
            // Expected tokens are read when the error is created, while the parser still sits at
            // the failing state, and returned later by getExpectedTokens.
            this.expectedTokens = parser.getExpectedTokens();
        }

        @Override
        public IntervalSet getExpectedTokens() { return expectedTokens; }
        
        @Override
        public RecognitionException getCause() { return cause; }
    }
}
