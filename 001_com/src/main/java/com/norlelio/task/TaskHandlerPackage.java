package com.norlelio.task;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.TaskHandlerProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A handler package: the zip file of a stored task handler, and what it defines.
 *
 * Layout of the zip (the top folder is usually named after the definition id):
 * <pre>
 * &lt;definition_id&gt;/node.xml           the task definition (root element taskDefinition,
 *                                     attributes id and name, element description)
 * &lt;definition_id&gt;/handler/init.rb    the handler code
 * </pre>
 * The handler's info properties are declared in node.xml as
 * {@code taskDefinition/handler/infos/info} elements: attribute {@code name},
 * optional {@code required="true"}, {@code encrypted="true"} and
 * {@code description}; the element text is the default value.
 */
public class TaskHandlerPackage {

    /**
     * Thrown when a file is not a valid handler package.
     */
    public static class TaskHandlerValidationException extends Exception {
        /** @param message the reason the package is invalid */
        public TaskHandlerValidationException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when a handler with the package's definition id already exists.
     */
    public static class DuplicateTaskHandlerException extends Exception {
        /** @param message the message naming the handler */
        public DuplicateTaskHandlerException(String message) {
            super(message);
        }
    }

    private Long id;
    private String definitionId;
    private String description;
    private String name;
    private List<TaskHandlerProperty> properties = new ArrayList<>();
    private String selectionCriterion;
    private String status;
    private String type;
    private String xml;
    private byte[] zip;
    private byte[] packageContent;
    private String packageName;
    private long packageSize;

    /**
     * Builds an empty package (to be filled with the content of a stored handler).
     */
    public TaskHandlerPackage() {
    }

    /**
     * Reads a handler package file.
     * @param packageFile the zip file
     * @param encrypter the encrypter for the values of encrypted info properties
     * @throws IOException if the file cannot be read
     * @throws TaskHandlerValidationException if the file is not a valid handler package
     */
    public TaskHandlerPackage(File packageFile, StringEncrypter encrypter) throws IOException, TaskHandlerValidationException {
        this.zip = Files.readAllBytes(packageFile.toPath());
        this.status = TaskHandler.Status.ACTIVE;
        this.type = TaskHandler.Type.STORED;

        Map<String,byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = zipStream.getNextEntry(); entry != null; entry = zipStream.getNextEntry()) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), IOUtils.toByteArray(zipStream));
                }
            }
        } catch (IOException e) {
            throw new TaskHandlerValidationException("The file \"" + packageFile.getName() + "\" is not a readable zip file: " + e.getMessage());
        }
        String nodeXmlName = entries.keySet().stream()
            .filter(entryName -> entryName.matches("([^/]+/)?node\\.xml"))
            .findFirst()
            .orElseThrow(() -> new TaskHandlerValidationException("The package does not contain a node.xml file."));
        String folder = nodeXmlName.substring(0, nodeXmlName.length() - "node.xml".length());
        if (!entries.containsKey(folder + "handler/init.rb")) {
            throw new TaskHandlerValidationException("The package does not contain the file " + folder + "handler/init.rb.");
        }

        this.xml = new String(entries.get(nodeXmlName), StandardCharsets.UTF_8);
        Document document;
        try {
            document = XmlUtils.buildDocument(xml);
        } catch (RuntimeException e) {
            throw new TaskHandlerValidationException("The node.xml file is not valid XML: " + e.getMessage());
        }
        Element definition = document == null ? null : document.getDocumentElement();
        if (definition == null || !"taskDefinition".equals(definition.getTagName())) {
            throw new TaskHandlerValidationException("The root element of node.xml must be taskDefinition.");
        }
        this.definitionId = StringUtils.trimToNull(definition.getAttribute("id"));
        this.name = StringUtils.trimToNull(definition.getAttribute("name"));
        if (definitionId == null || name == null) {
            throw new TaskHandlerValidationException("The taskDefinition element of node.xml must have an id and a name.");
        }
        this.description = StringUtils.trimToNull(XmlUtils.query(document, "/taskDefinition/description"));

        NodeList infos = (NodeList) XmlUtils.query(document, "/taskDefinition/handler/infos/info", XPathConstants.NODESET);
        for (int i = 0; i < infos.getLength(); i++) {
            Element info = (Element) infos.item(i);
            TaskHandlerProperty property = new TaskHandlerProperty(
                null,
                info.getAttribute("name"),
                info.getTextContent(),
                "true".equals(info.getAttribute("encrypted")) ? TaskHandlerProperty.Type.ENCRYPTED : TaskHandlerProperty.Type.PLAINTEXT,
                "true".equals(info.getAttribute("required")),
                encrypter);
            property.setDescription(info.getAttribute("description"));
            properties.add(property);
        }
    }

    /** @return the id of the stored handler, or null for a package read from a file */
    public Long getId() {
        return id;
    }

    /** @return the definition id */
    public String getDefinitionId() {
        return definitionId;
    }

    /** @return the description */
    public String getDescription() {
        return description;
    }

    /** @return the handler name */
    public String getName() {
        return name;
    }

    /** @return the declared info properties (not yet attached to a handler) */
    public List<TaskHandlerProperty> getProperties() {
        return properties;
    }

    /** @return the selection criterion */
    public String getSelectionCriterion() {
        return selectionCriterion;
    }

    /** @return the handler status */
    public String getStatus() {
        return status;
    }

    /** @return the handler type */
    public String getType() {
        return type;
    }

    /** @return the task definition XML (node.xml) */
    public String getXml() {
        return xml;
    }

    /** @return the bytes of the zip file */
    public byte[] getZip() {
        return zip;
    }

    /** @return the package bytes to deliver */
    public byte[] getPackageContent() {
        return packageContent;
    }

    /** @param packageContent the package bytes to deliver */
    public void setPackageContent(byte[] packageContent) {
        this.packageContent = packageContent;
    }

    /** @return the file name of the package */
    public String getPackageName() {
        return packageName;
    }

    /** @param packageName the file name of the package */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /** @return the size of the package in bytes */
    public long getPackageSize() {
        return packageSize;
    }

    /** @param packageSize the size of the package in bytes */
    public void setPackageSize(long packageSize) {
        this.packageSize = packageSize;
    }
}
