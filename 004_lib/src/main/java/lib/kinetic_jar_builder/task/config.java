package lib.kinetic_jar_builder.task;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * This is a generated Java class that wraps Ruby source code.
 */
public class config {
    /**
     * The JRuby "intermediate representation" (IR) of a Ruby source file.
     */
    private static final String script_ir = new StringBuilder()
    .append("")
    .toString();

    /**
     * Initializes a new JRuby runtime, decodes the IR, and then
     * runs it on the runtime.
     * @param args the command line arguments
     */
    public static void main(final String[] args) {
        final Ruby ruby = Ruby.newInstance();
        final IRScope scope;
        try {
            scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby,
                    script_ir.getBytes("ISO-8859-1"),
                    "lib/kinetic_jar_builder/task/config.rb");
        } catch (final Throwable e) {
            throw rethrow(e);
        }
        ruby.runInterpreter(scope);
    }

    /**
     * Decodes the intermediate representation (IR) for this Ruby source file.
     * @param runtime the JRuby runtime to use
     * @param fileName the name of the Ruby source file
     * @return the intermediate representation (IR)
     */
    public static IRScope loadIR(final Ruby runtime, final String fileName) {
        final IRScope scope;
        try {
            scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime,
                    script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (final Throwable e) {
            throw rethrow(e);
        }
        return scope;
    }

    /**
     * Rethrows the given throwable unchanged, bypassing checked exception rules.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
