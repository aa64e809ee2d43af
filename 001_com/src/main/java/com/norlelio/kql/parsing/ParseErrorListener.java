/*
 * Turns ANTLR syntax errors into ParseException messages that point into the original statement.
 * syntaxError never returns normally: it throws for an unterminated quote, for input that ends too
 * early together with the tokens that could have followed, or for the run of unrecognised
 * characters at the current position. The expected tokens come from the RecognitionException,
 * which ParseErrorStrategy supplies as a ParseError captured at the point of failure.
 */
package com.norlelio.kql.parsing;

import java.util.ArrayList;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.misc.IntervalSet;

public class ParseErrorListener extends BaseErrorListener {

    /**
     * Full statement text, kept so each ParseException can show the error position in context.
     */
    private String originalString;
    
    public ParseErrorListener(String originalString) {
        this.originalString = originalString;
    }
    
    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
            int index, String msg, RecognitionException e)
    {
        // The recognizer is cast to Parser, so this listener only works when attached to a parser,
        // not a lexer.
        Parser parser = (Parser) recognizer;

        // Get the current token
        Token offendingToken = parser.getCurrentToken();
        // The reported position is the start of the parser's current token, not the line and index
        // arguments passed in.
        int offendingPosition = offendingToken.getStartIndex();

        // Get the expected tokens
        IntervalSet expectedTokens = e.getExpectedTokens();

        // Always show a single quoted string error if one exists
        if ("'".equals(offendingToken.getText())) {
            throw new ParseException("Unterminated single quote", originalString, offendingPosition);
        }

        // Always show a double quoted string error if one exists
        if ("\"".equals(offendingToken.getText())) {
            throw new ParseException("Unterminated double quote", originalString, offendingPosition);
        }
        
        // Open the token stream
        StringBuilder characters = new StringBuilder();
        TokenStream stream = parser.getTokenStream();
        
        // Add all of the offending characters together
        int i = 1;
        // Collects consecutive lookahead tokens whose type name is UNKNOWN, stopping at end of
        // input (-1) or the first recognised token, so a run of stray characters is reported as
        // one string.
        while (stream.LA(i) != -1 &&
            "UNKNOWN".equals(parser.getTokenNames()[stream.LA(i)]))
        {
            characters.append(stream.LT(i).getText());
            i++;
        }
                
        // If the next token is end of input, the statement ended too early and the message lists
        // what could have come next.
        if (stream.LA(1) == -1) {
            String expectedTokensString = buildExpectedSubstring(parser, expectedTokens);
            throw new ParseException("Expected " + expectedTokensString, originalString, offendingPosition);
        }
        
        // No unknown characters means a valid token was in the wrong place, so that token's own
        // text is quoted.
        if (characters.length() == 0) {
            throw new ParseException("Unexpected \"" + offendingToken.getText() + "\"", originalString, offendingPosition);
        }
        if (characters.length() == 1) {
            throw new ParseException("Unexpected character \"" + characters.toString() + "\"", originalString, offendingPosition);
        }
        throw new ParseException("Unexpected characters \"" + characters.toString() + "\"", originalString, offendingPosition);
    }
    
    
    // Builds the substring describing the expected query token(s)
    private String buildExpectedSubstring(Parser parser, IntervalSet expectedTokenIndexes) {
        String expectedTokensString;
        String[] tokenNames = parser.getTokenNames();
        if (expectedTokenIndexes.size() == 1) {
            expectedTokensString = buildTokenName(tokenNames, expectedTokenIndexes.get(0));
        }
        else if (expectedTokenIndexes.size() == 2) {
            expectedTokensString = buildTokenName(tokenNames, expectedTokenIndexes.get(0)) + " or " + buildTokenName(tokenNames, expectedTokenIndexes.get(1));
        }
        else {
            ArrayList<String> expectedTokenNames = new ArrayList<>();
            for (int tokenIndex : expectedTokenIndexes.toArray()) {
                expectedTokenNames.add(buildTokenName(tokenNames, tokenIndex));
            }
                    
            StringBuilder buffer = new StringBuilder();
            for (int i=0; i<expectedTokenNames.size()-1; i++) {
                    buffer.append(expectedTokenNames.get(i)).append(", ");
            }
            buffer.append("or ").append(expectedTokenNames.get(expectedTokenNames.size()-1));
                
            expectedTokensString = buffer.toString();
        }
        
        return expectedTokensString;
    }
    
    // Helper method to convert a token index to a string.  Certain special
    // token indexes must be specially described.
    private String buildTokenName(String[] tokenNames, int tokenIndex) {
        String tokenName;
        if (tokenIndex == Token.EOF) {
            tokenName = "<EOF>";
        }
        else if (tokenIndex == Token.EPSILON) {
            tokenName = "<EPSILON>";
        }
        else {
            tokenName = tokenNames[tokenIndex];
        }
        return tokenName;
    }
}
