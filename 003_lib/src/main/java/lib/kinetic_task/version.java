/*
 * Decodes a serialized JRuby IR scope held in a string, then either runs it in a new runtime or
 * returns it for a caller's runtime.
 */
package lib.kinetic_task;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class version
{

    private static final String script_ir;

    static {
        script_ir =
              "" +
            "";
    }
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char below 256 to one byte, so the chars come back as the IR
            // bytes.
            byte[] buffer = script_ir.getBytes("ISO-8859-1");
            IRScope root = IRRuntimeHelpers.decodeScopeFromBytes(ruby, buffer, "lib/kinetic_task/version.rb");
            ruby.runInterpreter(root);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Unlike main, this uses the caller's runtime and filename and does not run the scope.
     */
    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            byte[] buffer = script_ir.getBytes("ISO-8859-1");
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, buffer, filename);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
