/*
 * Pretty-prints XML strings by running a Ruby formatter inside an embedded JRuby container. The
 * container and the Ruby snippet are static, built by the first constructor call that finds the
 * container unset, and shared by all instances. The constructor and format lock the same object,
 * so calls are serialized and never see a half-built container; teardown terminates the shared
 * container.
 */
package com.norlelio.task.models.support;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jruby.embed.LocalContextScope;
import org.jruby.embed.ScriptingContainer;

public class TreeExportFormatter {
    public static final Logger LOGGER = LogManager.getLogger(TreeExportFormatter.class);

    private static final Object syncObject = new Object();
    private static ScriptingContainer container;
    private static String formatScript;

    public TreeExportFormatter() {
        synchronized (syncObject) {
            if (container == null) {
                String resourcePath;
                // Resolve the directory containing the formatter script, minus the file name.
                try {
                    URL formatterPath = TreeExportFormatter.class
                        .getClassLoader()
                        .getResource("com/norlelio/task/models/support/prettier_xml_formatter.rb");
                    if (formatterPath == null) {
                        throw new RuntimeException("Unable to find the prettier_xml_formatter.rb file.");
                    }

                    // Decodes URL escapes such as %20 for a space, then strips the file name so
                    // ".../support/prettier_xml_formatter.rb" becomes ".../support", the directory
                    // used as the Ruby load path.
                    resourcePath = URLDecoder.decode(formatterPath.getPath(), StandardCharsets.UTF_8.displayName());
                    resourcePath = resourcePath.replaceAll("/prettier_xml_formatter.rb", "");
                } catch (UnsupportedEncodingException e) {
                    // Throw a decoding exception
                    throw new RuntimeException(e);
                }

                LOGGER.info("Initializing the tree export formatting container");

                container = new ScriptingContainer(LocalContextScope.SINGLETHREAD);
                // Must come before the require below, which finds prettier_xml_formatter.rb by
                // searching these load paths.
                container.setLoadPaths(Arrays.asList(resourcePath));

                // Load the Prettier formatter class; the tree xml is passed in through the @tree instance var
                container.runScriptlet("require 'prettier_xml_formatter'");

                // The snippet parses @tree with REXML, writes attributes with double quotes, lets
                // Prettier write into output and returns it; format casts that to String.
                formatScript = new StringBuilder()
                    .append("output = ''").append("\n")
                    .append("xml_doc = REXML::Document.new(@tree)").append("\n")
                    .append("xml_doc.context[:attribute_quote] = :quote").append("\n")
                    .append("formatter = Prettier.new").append("\n")
                    .append("formatter.write(xml_doc, output)").append("\n")
                    .append("return output").append("\n")
                    .toString();
            }
        }
    }

    public String format(String xmlString) {
        synchronized (syncObject) {
            container.put("@tree", xmlString);
            return (String)container.runScriptlet(formatScript);
        }
    }

    public static void teardown() {
        LOGGER.info("Stopping the tree export formatting container");
        if (container != null) {
            container.terminate();
        }
    }

}
