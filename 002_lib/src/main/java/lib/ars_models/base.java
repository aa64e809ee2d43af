/*
 * Runs a Ruby script from serialized JRuby IR kept in a string: main creates a runtime, loadIR
 * decodes the scope for it, and any decode failure propagates unchecked.
 */
package lib.ars_models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class base {
    
    private static final String script_ir = ("");

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            // ISO-8859-1 maps each char below 256 to one identical byte value.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        }
        catch(Throwable e) {
            throw rethrow(e);
        }
    }

    public static void main(String[] args) {
        Ruby runtime = Ruby.newInstance();
        runtime.runInterpreter(loadIR(runtime, "lib/ars_models/base.rb"));
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
