/*
 * Formats one nested tree document and compares the result with an exact expected string. Each
 * element level is indented four more spaces by depth, while the parameter and connector elements
 * stay on one line with their newlines, double spaces, entities and attribute values unchanged.
 */
package com.norlelio.task.models.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Tree exports are indented, while element text (parameter values, connector conditions) stays
 * exactly as it was, so that an exported tree imports unchanged.
 */
public class TreeExportFormatterTest {
    @Test
    public void indentsElementsAndKeepsTheirText() {
        String parameter = "<parameter id=\"In\">line one\n  line  two &lt;%= @source['Data'] %&gt; "
            + "and a line longer than any wrapping width would allow it to be kept on one line</parameter>";
        String connector = "<task label=\"\" type=\"Complete\" value=\"@results['A']['B'] == &quot;1&quot; &amp;&amp; true\">n_2</task>";
        // The parameter text holds a newline, two spaces and escaped markup, and the connector
        // attribute holds escaped quotes and ampersands.
        String formatted = new TreeExportFormatter().format("<tree><taskTree><request><task id=\"start\"><parameters>"
            + parameter + "</parameters><dependents>" + connector + "</dependents></task></request></taskTree></tree>");
        assertEquals("<tree>\n    <taskTree>\n        <request>\n            <task id=\"start\">\n                <parameters>\n"
            + "                    " + parameter + "\n                </parameters>\n                <dependents>\n"
            + "                    " + connector + "\n                </dependents>\n            </task>\n        </request>\n"
            + "    </taskTree>\n</tree>", formatted);
    }
}
