/*
 * Runs Ruby code kept as serialized JRuby IR in a string constant: main decodes it into a new
 * runtime and interprets it, while loadIR decodes the same bytes for a caller-supplied runtime and
 * name.
 */
package lib.ars_models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class constants {
    public static void main(String[] args) {
        try {
            Ruby instance = Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, so the string yields its stored bytes
            // unchanged.
            instance.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(instance, script_ir.getBytes("ISO-8859-1"), "lib/ars_models/constants.rb"));
        } catch (Throwable th) {
            // rethrow never returns; the throw only satisfies the compiler.
            throw rethrow(th);
        }
    }

    public static IRScope loadIR(Ruby runtime, String name) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so checked throwables escape undeclared.
        throw (T) thrown;
    }
    private static final String script_ir = "";

}
