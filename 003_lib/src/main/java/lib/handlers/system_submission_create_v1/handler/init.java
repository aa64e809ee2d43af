/*
 * Holds a Ruby script as serialized JRuby IR in a string constant; main decodes it into a fresh
 * runtime and interprets it, loadIR decodes it for a caller's runtime and filename, and both pass
 * failures through rethrow unwrapped.
 */
package lib.handlers.system_submission_create_v1.handler;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class init {
    /**
     * Decoded with ISO-8859-1, which maps each char to one byte, so the raw serialized bytes come
     * back unchanged.
     */
    private static final String script_ir =
            "";

    public static void main(String[] args) {
        try {
            final Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/handlers/system_submission_create_v1/handler/init.rb"));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable escapes as-is.
        throw (T) thrown;
    }
}
