/*
 * Decodes a Ruby IR scope stored in a string, either running it in a new JRuby runtime or
 * returning it for a caller's runtime; failures escape as unchecked throws.
 */
package lib.kinetic_task;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class errors {
  // Serialized IR of the compiled Ruby script
  private static final String script_ir = ""
                + "";

  public static void main(final String[] args) {
    try {
      final Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 maps each char below 256 to the same byte value, so the serialized bytes
      // survive the conversion.
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/kinetic_task/errors.rb"));
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public static IRScope loadIR(final Ruby runtime, final String filename) {
    try {
      // Unlike main's fixed path, the caller's filename labels the decoded scope.
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable without declaring checked exceptions
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Erasure makes this cast unchecked, so the throwable propagates unchanged.
    throw (T) thrown;
  }
}
