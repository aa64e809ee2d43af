/*
 * Decodes a serialized JRuby IR scope held in a string: main runs it in a new Ruby runtime, while
 * loadIR returns it for a caller's runtime.
 */
package lib.ars_models.fields;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class enum_field {
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, so the string's bytes come through
            // unchanged.
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/ars_models/fields/enum_field.rb");
            ruby.runInterpreter(scope);
        } catch (Throwable undeclared$) {
            // rethrow$ itself always throws, so this outer throw is never reached.
            throw rethrow$(undeclared$);
        }
    }
    public static IRScope loadIR(Ruby ruby, String file){
        try {
            // Here the file label comes from the caller, and the scope is returned instead of run.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file );
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at run time, so checked exceptions pass through without a throws
        // clause.
        throw (T) thrown;
    }
}
