/*
 * Runs a Ruby script stored as serialized JRuby IR: main decodes it into a fresh runtime and
 * interprets it, while loadIR only decodes it for a caller's runtime.
 */
package lib.ars_models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class entry {
	/*ISO-8859-1*/
    private static final String script_ir = new StringBuilder()
	.append("")
	.append("")
	.toString();
    public static void main(String[] args) {
		try {
		    Ruby ruby = Ruby.newInstance();
		    // ISO-8859-1 maps each char to a single byte, so the decoder gets the stored bytes
		    // back unchanged.
		    ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/ars_models/entry.rb"));
		} catch ( Throwable t ) {
		    throw rethrow(t);
	    }
    }
    /**
     * The caller's filePath takes the place of the fixed path that main passes.
     */
    public static IRScope loadIR(Ruby ruby, String filePath) {
		try {
		    return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filePath);
		} catch ( Throwable t ) {
		    throw rethrow(t);
		}
    }
    // Rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
    }
}
