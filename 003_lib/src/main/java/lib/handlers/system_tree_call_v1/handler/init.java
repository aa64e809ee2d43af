/*
 * Decodes a stored JRuby IR scope from a string constant's bytes, then runs it in a new runtime or
 * returns it for a caller's runtime; failures propagate unchanged through rethrow.
 */
package lib.handlers.system_tree_call_v1.handler;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class init {
        private static final String script_ir = new StringBuilder()
                        .append("")
                        .toString();

        public static void main(String[] args) {
            try {
                Ruby runtime = org.jruby.Ruby.newInstance();
                // ISO-8859-1 maps each char to one byte, so the string carries raw bytes.
                IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/handlers/system_tree_call_v1/handler/init.rb");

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

        /**
         * The unchecked cast lets checked throwables escape unwrapped; the return type only lets
         * callers write throw.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }
