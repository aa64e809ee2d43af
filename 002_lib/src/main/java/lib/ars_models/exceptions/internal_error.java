package lib.ars_models.exceptions;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class internal_error {
  /**
   * Serialized IR for the script, turned into bytes with ISO-8859-1 so each char maps to one byte.
   */
  final static private String script_ir = "" +
  ""
  ;
  /**
   * Starts a fresh Ruby runtime, decodes the stored scope and runs it in the interpreter.
   */
  public static void main(String[] args) {
    Ruby ruby = Ruby.newInstance();
    try {
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/ars_models/exceptions/internal_error.rb"));
    } catch(Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Decodes the same bytes for a caller's runtime without running them, labelled with the given
   * script name.
   */
  static public IRScope loadIR(Ruby ruby, String scriptName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
    } catch(Throwable e) {
      throw rethrow(e);
    }
  }

  // Rethrows any throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets checked exceptions escape undeclared; callers write throw rethrow(e)
    // to satisfy the compiler.
    throw (T) thrown;
  }
}
