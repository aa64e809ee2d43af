/*
 * Reads a stored task handler zip from disk and checks its layout before any of its data is kept.
 * The constructor finds the top-level folder holding node.xml, requires that file's root to be a
 * taskDefinition whose id equals that folder, and takes the name and description from it. When the
 * same folder has an info.xml, each of its info elements becomes a TaskHandlerProperty. The raw
 * bytes are kept as both the zip and the package content. The no-argument constructor leaves only
 * the defaults set.
 */
package com.norlelio.task;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.TaskHandlerProperty;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A task handler package: the zip of a stored handler. Its entries live under
 * a folder named by the definition id:
 * <ul>
 * <li>{@code <definitionId>/node.xml}: the handler's taskDefinition (its id,
 * name, description, parameters, handler template and results);</li>
 * <li>{@code <definitionId>/info.xml} (optional): the handler properties,
 * {@code <infos><info name="" required="true|false" type="Encrypted|Plaintext"
 * description="">default value</info></infos>};</li>
 * <li>{@code <definitionId>/handler/init.rb} and the rest: the handler code,
 * run by the engine.</li>
 * </ul>
 */
public class TaskHandlerPackage {
    private Long id;
    private String definitionId;
    private String description;
    private String name;
    private String selectionCriterion;
    /**
     * New packages start as active, stored handlers; no code in this class changes these two
     * fields.
     */
    private String status = TaskHandler.Status.ACTIVE;
    private String type = TaskHandler.Type.STORED;
    private String xml;
    private byte[] zip;
    /**
     * Starts empty and stays empty when the package has no info.xml.
     */
    private List<TaskHandlerProperty> properties = new ArrayList<>();
    private byte[] packageContent;
    private String packageName;
    private long packageSize;

    /**
     * Leaves every field null except status, type, the empty property list and a package size of
     * 0.
     */
    public TaskHandlerPackage() {
    }

    /**
     * Reads a handler package file.
     *
     * @throws TaskHandlerValidationException when the file is not a handler package
     */
    public TaskHandlerPackage(File packageFile, StringEncrypter encrypter) throws IOException, TaskHandlerValidationException {
        // The whole file is read into memory first; this one array later serves as zip, package
        // content and the source of the package size.
        this.zip = Files.readAllBytes(packageFile.toPath());
        try (ZipFile zipFile = new ZipFile(packageFile)) {
            // The pattern allows exactly one folder level, so "abc/node.xml" matches, while
            // "node.xml" and "abc/handler/node.xml" do not. If several folders hold a node.xml,
            // the first in the zip's entry order wins.
            ZipEntry node = zipFile.stream()
                .filter(entry -> entry.getName().matches("[^/]+/node\\.xml"))
                .findFirst()
                .orElseThrow(() -> new TaskHandlerValidationException("The handler package has no <definition id>/node.xml file."));
            // The folder is the text before the first slash, so "abc/node.xml" gives "abc".
            String folder = node.getName().substring(0, node.getName().indexOf('/'));
            this.xml = IOUtils.toString(zipFile.getInputStream(node), StandardCharsets.UTF_8);
            Element taskDefinition;
            try {
                // Malformed XML makes buildDocument throw a DOMException, which is a
                // RuntimeException; it is rethrown here as a validation error with the parser's
                // message.
                taskDefinition = XmlUtils.buildDocument(this.xml).getDocumentElement();
            } catch (RuntimeException e) {
                throw new TaskHandlerValidationException("The node.xml file of the handler package is not valid XML: " + e.getMessage());
            }
            // getAttribute returns an empty string when id is missing, and that never equals a
            // folder of one or more characters, so a definition without an id is rejected.
            if (!"taskDefinition".equals(taskDefinition.getNodeName()) || !folder.equals(taskDefinition.getAttribute("id"))) {
                throw new TaskHandlerValidationException("The node.xml file must hold the taskDefinition whose id is the package folder \"" + folder + "\".");
            }
            this.definitionId = folder;
            this.name = taskDefinition.getAttribute("name");
            // This is the text of the first child description element, or null when there is none.
            this.description = XmlUtils.query(taskDefinition, "description");

            ZipEntry info = zipFile.getEntry(folder + "/info.xml");
            if (info != null) {
                String infoXml = IOUtils.toString(zipFile.getInputStream(info), StandardCharsets.UTF_8);
                // Errors in info.xml are not caught here, so malformed XML surfaces as the
                // DOMException from buildDocument.
                NodeList infos = (NodeList)XmlUtils.query(XmlUtils.buildDocument(infoXml), "/infos/info", XPathConstants.NODESET);
                for (int i = 0; i < infos.getLength(); i++) {
                    Element element = (Element)infos.item(i);
                    // A missing or empty type attribute gives a plaintext property.
                    String propertyType = element.getAttribute("type").isEmpty() ? TaskHandlerProperty.Type.PLAINTEXT : element.getAttribute("type");
                    // The element text is the property value. required is true only for "true" in
                    // any letter case; "yes" or a missing attribute gives false.
                    TaskHandlerProperty property = new TaskHandlerProperty(null, element.getAttribute("name"), element.getTextContent(),
                        propertyType, "true".equalsIgnoreCase(element.getAttribute("required")), encrypter);
                    property.setDescription(element.getAttribute("description"));
                    properties.add(property);
                }
            }
        }
        this.packageName = packageFile.getName();
        // This is the byte length of the file as read, for example 2048 for a 2 KB zip.
        this.packageSize = this.zip.length;
        this.packageContent = this.zip;
    }

    public Long getId() { return id; }
    public String getDefinitionId() { return definitionId; }
    public String getDescription() { return description; }
    public String getName() { return name; }
    public List<TaskHandlerProperty> getProperties() { return properties; }
    public String getSelectionCriterion() { return selectionCriterion; }
    public String getStatus() { return status; }
    public String getType() { return type; }
    public String getXml() { return xml; }
    public byte[] getZip() { return zip; }

    public byte[] getPackageContent() { return packageContent; }
    public void setPackageContent(byte[] packageContent) { this.packageContent = packageContent; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public long getPackageSize() { return packageSize; }
    public void setPackageSize(long packageSize) { this.packageSize = packageSize; }

    /**
     * Raised when a file is not a valid handler package.
     */
    public static class TaskHandlerValidationException extends Exception {
        public TaskHandlerValidationException(String message) {
            super(message);
        }
    }

    /**
     * Raised when a handler with the package's definition id already exists.
     */
    public static class DuplicateTaskHandlerException extends Exception {
        public DuplicateTaskHandlerException(String message) {
            super(message);
        }
    }
}
