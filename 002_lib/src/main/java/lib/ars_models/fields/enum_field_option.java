package lib.ars_models.fields;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class enum_field_option {
    private static final String script_ir = new StringBuilder()
	.append("")
	.toString();

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            IRScope scope = loadIR(runtime, "lib/ars_models/fields/enum_field_option.rb");
            runtime.runInterpreter(scope);
        } catch (Throwable t) {
          throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
          throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // Suppress compiler whining about checked exceptions by casting to type parameter
        // and then throwing;
        // Java infers this as a runtime error, so rethrow it
        throw (T)t;
    }
}
