/*
 * Decodes stored Ruby IR bytes into an IRScope, either running it in a new Ruby runtime or
 * returning it to a caller.
 */
package lib.kinetic_task;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class branch {
  private static final String script_ir = new StringBuilder()
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char to one byte, so the decoder gets the string's chars back as
      // exact bytes.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/kinetic_task/branch.rb"));
    } catch (Throwable t) {
      // rethrow never returns; the throw only satisfies the compiler.
      throw rethrow(t);
    }
  }

  /**
   * Decodes without running, under the caller's runtime and filename.
   */
  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable unchanged without declaring it as checked.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
