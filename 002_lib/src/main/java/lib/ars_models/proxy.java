/*
 * main builds a fresh Ruby runtime, decodes script_ir under the fixed name lib/ars_models/proxy.rb
 * and interprets the resulting scope at once.
 */
package lib.ars_models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;
import org.jruby.runtime.Helpers;

public class proxy {

  private final static String script_ir = new StringBuilder()
.append("")
.toString();

  public static void main(final String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/ars_models/proxy.rb"));
    } catch (Throwable t) {
      Helpers.throwException(t);
    }
  }

  /**
   * The scope is returned without being run, under the caller's name and bound to the caller's
   * runtime; the null return is reached only if throwException does not throw.
   */
  public static IRScope loadIR(Ruby ruby, String name) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable t) {
      Helpers.throwException(t);
      return null;
    }
  }

}
