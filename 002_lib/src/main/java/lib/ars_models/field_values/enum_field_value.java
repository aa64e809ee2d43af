/*
 * Holds serialized JRuby IR for a Ruby script as a string and turns it into an IRScope by encoding
 * it to bytes and decoding it with IRRuntimeHelpers. main runs that scope in a new runtime, while
 * loadIR returns it for a given runtime and filename. Both pass failures on unchecked through
 * rethrow$.
 */
package lib.ars_models.field_values;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class enum_field_value {
  /**
   * Encoded with ISO-8859-1, which maps each character in the range 0 to 255 to exactly one byte,
   * so the bytes come back unchanged.
   */
  private static final String script_ir = new StringBuilder()
.append("")
.toString();

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/ars_models/field_values/enum_field_value.rb"));
    } catch (Throwable t) {
      // The declared RuntimeException return lets the caller write throw, so the compiler sees
      // that control ends here.
      throw rethrow$(t);
    }
  }

  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
      throw rethrow$(t);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // Because of erasure this cast does nothing at runtime, so the original throwable propagates
    // as it is.
    throw (T) thrown;
  }
}
