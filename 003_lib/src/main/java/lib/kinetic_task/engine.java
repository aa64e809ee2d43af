/*
 * Turns a stored string of serialized JRuby IR back into an IRScope, either running it in a fresh
 * Ruby runtime from main or returning it for a caller's runtime through loadIR; both paths use
 * ISO-8859-1 bytes and pass failures to rethrow.
 */
package lib.kinetic_task;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class engine {
    /**
     * ISO-8859-1 later turns each char back into exactly one byte.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .append("")
    .toString();

    public static void main(String[] args) {
        try {
            Ruby __ruby__ = Ruby.newInstance();
            // Parses and runs under a fixed script name, while loadIR takes the caller's name.
            __ruby__.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), "lib/kinetic_task/engine.rb"));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String name) {
        try {
            // Only decodes; nothing is run here.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it, sidestepping checked-exception rules.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // Never returns, so the RuntimeException return type only lets callers write throw
        // rethrow(t).
        throw (T)t;
    }
}
