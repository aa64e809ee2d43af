/*
 * Maps a task handler definition to the task_handlers table, with definition_id unique, and reads
 * the stored definition XML through a DOM document that is parsed lazily and cached. Every XML
 * reader (handler template, name, description, parameters, results, deferrable, visible) goes
 * through getXmlDocument, and setXml clears the cache so the next read parses again. Audits and
 * properties are owned child collections that cascade and remove orphans. Their setters keep an
 * existing managed collection instance when there is one, and they point each new child back at
 * this handler. The zip bytes live in a separate one-to-one entity, which setZip creates the first
 * time it is needed.
 */
package com.norlelio.task.models;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.AllowedValues;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The TaskHandler model stores a task handler definition along with its
 * properties, categories, audits and zip.
 */
@com.norlelio.task.models.constraints.ValidHandler
@javax.persistence.Entity(name = "task_handlers")
@javax.persistence.Table(name = "task_handlers", uniqueConstraints = {
    @javax.persistence.UniqueConstraint(columnNames = {"definition_id"}, name = "uk_th_defid")
})
public class TaskHandler extends BaseModel {

    // Used only to warn when the first XML parse attempt fails and a retry follows.
    private static final org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger(TaskHandler.class);

    /* ********************************************************************
     * Fields
     * ****************************************************************** */

    public static final Field CREATED_AT = new Field(TaskHandler.class, "Created At", java.util.Date.class);
    public static final Field CREATED_BY = new Field(TaskHandler.class, "Created By");
    public static final Field ID = new Field(TaskHandler.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(TaskHandler.class, "Updated At", java.util.Date.class);
    public static final Field UPDATED_BY = new Field(TaskHandler.class, "Updated By");
    public static final Field DEFINITION_ID = new Field(TaskHandler.class, "Definition Id");
    public static final Field DESCRIPTION = new Field(TaskHandler.class, "Description");
    public static final Field NAME = new Field(TaskHandler.class, "Name");
    public static final Field SELECTION_CRITERION = new Field(TaskHandler.class, "Selection Criterion");
    public static final Field STATUS = new Field(TaskHandler.class, "Status");
    public static final Field XML = new Field(TaskHandler.class, "Xml");

    /* ********************************************************************
     * Constants
     * ****************************************************************** */

    @SuppressWarnings("serial")
    public static class Status {
	public static final String ACTIVE = "Active";
	public static final String PAUSED = "Paused";

	/**
	 * Builds a new list on every call, so callers can change it without affecting the constants;
	 * the order is ACTIVE, then PAUSED.
	 */
	public static java.util.List<String> getValues() {
	    return new java.util.ArrayList<String>() {{
		add(ACTIVE);
		add(PAUSED);
	    }};
	}
    }

    // The double-brace initialisers in getValues create anonymous ArrayList subclasses, which are
    // serializable but declare no serialVersionUID, hence the suppressed warning.
    @SuppressWarnings("serial")
    public static class Type {
	public static final String INTEGRATED = "Integrated";
	public static final String STORED = "Stored";
	public static final String TREE = "Tree";

	public static java.util.List<String> getValues() {
	    return new java.util.ArrayList<String>() {{
		add(INTEGRATED);
		add(STORED);
		add(TREE);
	    }};
	}
    }

    /* ********************************************************************
     * Constructors
     * ****************************************************************** */

    public TaskHandler() {
    }

    // Assigns the three fields directly instead of going through the setters, so defaultSetter is
    // not applied here.
    public TaskHandler(String name, String definitionId, java.util.Date zipChangedAt) {
	this.name = name;
	this.definitionId = definitionId;
	this.zipChangedAt = zipChangedAt;
    }

    /* ********************************************************************
     * Transient fields
     * ****************************************************************** */

    private String type = Type.STORED;

    // Not persisted: a handler loaded from the database reports Type.STORED until setType is
    // called on that instance.
    @javax.persistence.Transient
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = defaultSetter(type);
    }

    // Transient flag that lives only on this object and is never written to the table.
    private boolean isImport = false;

    @javax.persistence.Transient
    public boolean getIsImport() {
        return isImport;
    }

    public void setIsImport(boolean isImport) {
        this.isImport = isImport;
    }

    private org.w3c.dom.Document xmlDocument = null;

    // Synchronized so two callers cannot both parse and overwrite the cache at the same time; once
    // the cache is non-null it is returned unchanged until setXml resets it.
    @javax.persistence.Transient
    public synchronized org.w3c.dom.Document getXmlDocument() {
	if (xmlDocument == null) {
	    // Retry building the document once if it fails
	    int maxTries = 2;
	    for (int tries = 1; tries <= maxTries; tries++) {
		try {
		    xmlDocument = XmlUtils.buildDocument(getXml());
		    // Fetching and serialising the handler element serves only as a check on the parsed
		    // document; a RuntimeException here is treated exactly like a parse failure.
		    Node node = (Node)XmlUtils.query(xmlDocument, "taskDefinition/handler", javax.xml.xpath.XPathConstants.NODE);
		    XmlUtils.toString(node);
		    break;
		}  catch (RuntimeException e) {
		    // Clearing the cache means a failed attempt never leaves a document that has not
		    // passed the check for later calls to use.
		    xmlDocument = null;
		    // With maxTries of 2, attempt 1 logs, sleeps one second and loops, and attempt 2
		    // rethrows. If the sleep is interrupted, the original exception is rethrown at once.
		    if (tries < maxTries) {
			logger.warn("RETRY RESCUED XML RuntimeException: {}", e.getMessage());
			// Wait a second before retrying
			try { Thread.sleep(1000); } catch (InterruptedException ie) { throw e; }
		    } else {
			throw e;
		    }
		}
	    }
	}
	return xmlDocument;
    }


    /* ********************************************************************
     * Persisted fields
     * ****************************************************************** */

    private Long id;

    @javax.persistence.Id
    @javax.persistence.SequenceGenerator(name = "task_handlers_id_seq", sequenceName = "task_handlers_id_seq")
    @javax.persistence.GeneratedValue(strategy = javax.persistence.GenerationType.AUTO, generator = "task_handlers_id_seq")
    @javax.persistence.Column(name = "id")
    @Override
    public Long getId() {
	return id;
    }

    @Override
    public void setId(Long id){
	this.id = id;
    }

    // Must not be blank and holds 1 to 128 characters; the table's uk_th_defid constraint also
    // makes it unique across handlers.
    @org.hibernate.validator.constraints.NotBlank
    @javax.validation.constraints.Size(min=1, max = 128)
    private String definitionId;

    @javax.persistence.Column(name = "definition_id", nullable = false)
    public String getDefinitionId() {
	return definitionId;
    }

    public void setDefinitionId(String definitionId) {
	this.definitionId = defaultSetter(definitionId);
    }

    @javax.validation.constraints.Size(max = 2000)
    private String description;

    @javax.persistence.Column(name = "description")
    public String getDescription() {
	return description;
    }

    public void setDescription(String description) {
	this.description = defaultSetter(description);
    }

    @javax.validation.constraints.Size(max = 128)
    private String name;

    @javax.persistence.Column(name = "name")
    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = defaultSetter(name);
    }

    @javax.validation.constraints.Size(max = 128)
    private String selectionCriterion;

    @javax.persistence.Column(name = "selection_criterion")
    public String getSelectionCriterion() {
	return selectionCriterion;
    }

    public void setSelectionCriterion(String selectionCriterion) {
	this.selectionCriterion = defaultSetter(selectionCriterion);
    }

    // The default "Active" equals Status.ACTIVE; @AllowedValues limits the field to the two Status
    // constants.
    @AllowedValues({Status.ACTIVE,Status.PAUSED})
    private String status = "Active";
    private String xml;

    @javax.persistence.Column(name = "status")
    public String getStatus() {
	return status;
    }

    public void setStatus(String status) {
	this.status = defaultSetter(status);
    }

    // Stored as a LOB because it holds the whole definition document that getXmlDocument parses.
    @javax.persistence.Column(name = "xml")
    @javax.persistence.Lob
    public String getXml() {
	return xml;
    }

    public void setXml(String xml) {
	this.xml = defaultSetter(xml);
	// Drops the cached DOM so that getXmlDocument parses the new text; without this step, every
	// XML reader would keep answering from the old document.
	this.xmlDocument = null;
    }

    // Defaults to the moment the object is created; the column is non-null, so a value must be
    // present before the handler is saved.
    private java.util.Date zipChangedAt = new java.util.Date();

    @javax.persistence.Column(name = "zip_changed_at", nullable = false)
    @javax.persistence.Temporal(javax.persistence.TemporalType.TIMESTAMP)
    public java.util.Date getZipChangedAt() {
	return zipChangedAt;
    }

    public void setZipChangedAt(java.util.Date zipChangedAt) {
	this.zipChangedAt = zipChangedAt;
    }

    java.util.List<TaskHandlerAudit> audits = new java.util.ArrayList<TaskHandlerAudit>(0);

    @javax.persistence.OneToMany(targetEntity = TaskHandlerAudit.class, mappedBy = "taskHandler", cascade = {javax.persistence.CascadeType.ALL}, fetch = javax.persistence.FetchType.LAZY, orphanRemoval = true)
    @javax.persistence.OrderBy("id asc")
    public java.util.List<TaskHandlerAudit> getAudits() {
	return audits;
    }

    // Creates the list if it is null, appends the audit, and then sets the back-reference that the
    // non-null task_handler_id join column needs.
    public void addAudit(TaskHandlerAudit audit) {
	if (audits == null) {
	    audits = new java.util.ArrayList<TaskHandlerAudit>();
	}
	getAudits().add(audit);
	audit.setTaskHandler(this);
    }

    public void setAudits(TaskHandlerAudit... audits) {
	// Arrays.asList returns a fixed-size list, so the copy into an ArrayList lets addAudit append
	// to it later.
	setAudits(new java.util.ArrayList(java.util.Arrays.asList(audits)));
    }

    public void setAudits(java.util.List<TaskHandlerAudit> audits) {
	// When the current list is one Hibernate manages, its contents are replaced in place and the
	// instance is kept; otherwise the reference is swapped. Passing the current list back skips
	// both steps.
	if (audits != this.audits) {
	    if (isHibernateCollection(this.audits)) {
		this.audits.clear();
		this.audits.addAll(audits);
	    } else {
		this.audits = audits;
	    }
	}
	// Back-references are set only for lists that are not Hibernate collections, so each child
	// that is handed in points at this handler before a save.
	if (isNonHibernateCollection(audits)) {
	    for (TaskHandlerAudit audit : audits) {
		audit.setTaskHandler(this);
	    }
	}
    }

    java.util.List<Category> categories = new java.util.ArrayList<Category>(0);

    @javax.persistence.ManyToMany(cascade={javax.persistence.CascadeType.DETACH})
    @javax.persistence.JoinTable(
        name = "categories_handlers",
        joinColumns = @javax.persistence.JoinColumn(name = "task_handler_id", referencedColumnName = "id"),
        inverseJoinColumns = @javax.persistence.JoinColumn(name = "category_id", referencedColumnName = "id")
    )
    @javax.persistence.OrderBy("name asc")
    public java.util.List<Category> getCategories() {
        return categories;
    }
    public void setCategories(Category... categories) {
        setCategories(new java.util.ArrayList<Category>(java.util.Arrays.asList(categories)));
    }
    public void setCategories(java.util.List<Category> categories) {
        // Assigns the list directly with no back-reference; the many-to-many join table is written
        // from this side, and only DETACH cascades to categories.
        this.categories = categories;
    }

    java.util.List<TaskHandlerProperty> properties = new java.util.ArrayList<TaskHandlerProperty>(0);
    TaskHandlerZip taskHandlerZip;

    @javax.persistence.OneToMany(targetEntity = TaskHandlerProperty.class, mappedBy = "taskHandler", cascade = {javax.persistence.CascadeType.ALL}, fetch = javax.persistence.FetchType.LAZY, orphanRemoval = true)
    @javax.persistence.OrderBy("id asc")
    public java.util.List<TaskHandlerProperty> getProperties() {
	return properties;
    }

    public void setProperties(TaskHandlerProperty... properties) {
	setProperties(new java.util.ArrayList(java.util.Arrays.asList(properties)));
    }

    public void setProperties(java.util.List<TaskHandlerProperty> properties) {
	if (properties != this.properties) {
	    if (isHibernateCollection(this.properties)) {
		this.properties.clear();
		this.properties.addAll(properties);
	    } else {
		this.properties = properties;
	    }
	}
	if (isNonHibernateCollection(properties)) {
	    for (TaskHandlerProperty property : properties) {
		property.setTaskHandler(this);
	    }
	}
    }

    @javax.persistence.OneToOne(fetch = javax.persistence.FetchType.LAZY, cascade = javax.persistence.CascadeType.ALL)
    @javax.persistence.JoinColumn(name = "task_handler_zip_id")
    public TaskHandlerZip getTaskHandlerZip() {
	return taskHandlerZip;
    }

    public void setTaskHandlerZip(TaskHandlerZip taskHandlerZip) {
	this.taskHandlerZip = taskHandlerZip;
    }

    /* ********************************************************************
     * Non-persisted fields
     * ****************************************************************** */

    @javax.persistence.Transient
    public java.util.Map<Long, TaskHandlerProperty> getPropertyMap() {
        // Keyed by property id in list order; properties that are not yet saved share the null
        // key, so only the last one of them remains.
        java.util.Map<Long, TaskHandlerProperty> propertyMap = new java.util.LinkedHashMap<Long, TaskHandlerProperty>();
	for (TaskHandlerProperty property : getProperties()) {
	    propertyMap.put(property.getId(), property);
	}
	return propertyMap;
    }

    // Maps property names to values, giving encrypted properties the encrypter to read their
    // value; if two properties share a name, the later one wins. A null property list gives an
    // empty map.
    public java.util.Map<String, String> getPropertyValueMap(StringEncrypter encrypter) {
        java.util.Map<String, String> results = new java.util.LinkedHashMap<String, String>();
        if (getProperties() != null) {
            for (TaskHandlerProperty property : getProperties()) {
                if (property.isEncrypted()) {
                    results.put(property.getName(), property.getValue(encrypter));
                } else {
                    results.put(property.getName(), property.getValue());
                }
            }
        }
        return results;
    }

    @javax.persistence.Transient
    public byte[] getZip(){
	byte[] zip;
	// Returns an empty array, never null, when no zip entity is attached.
	if(getTaskHandlerZip() != null){
	    zip = getTaskHandlerZip().getZip();
	} else {
	    zip = new byte[0];
	}
	return zip;
    }

    public void setZip(byte[] zip){
	// Reuses the attached zip entity when there is one, so updating the bytes keeps the same row.
	TaskHandlerZip handlerZip = getTaskHandlerZip();
	if(handlerZip == null){
	    handlerZip = new TaskHandlerZip();
	}
	handlerZip.setZip(zip);
	setTaskHandlerZip(handlerZip);
    }

    // The definition id without its trailing "_v<number>" version suffix
    @javax.persistence.Transient
    public String getDefinitionName() {
	// Example: "approve_task_v3" becomes "approve_task". An id ending in a bare "_v" also loses
	// that suffix, and a null definitionId throws.
	return getDefinitionId().replaceFirst("_v\\d*$", "");
    }

    @javax.persistence.Transient
    public String getDefinitionVersion() {
	String version = null;
	// Takes the text after the last "_v": "approve_task_v3" gives "3", while an id without "_v"
	// comes back whole.
	String[] split = getDefinitionId().split("_v");
	if (split.length > 0) {
	    version = split[split.length - 1];
	}
	return version;
    }

    @javax.persistence.Transient
    public java.util.Map<String,TaskHandlerProperty> getPropertiesMap() {
	// Keyed by property name in list order, so a later duplicate name replaces the earlier entry;
	// a null list gives an empty map.
	java.util.Map<String,TaskHandlerProperty> result = new java.util.LinkedHashMap<String,TaskHandlerProperty>();
	if (getProperties() != null) {
	    for (TaskHandlerProperty property : getProperties()) {
		result.put(property.getName(), property);
	    }
	}
	return result;
    }

    @javax.persistence.Transient
    public String getHandlerTemplate() {
	// Serialises the same handler element that getXmlDocument already checked, so a cached
	// document has passed this query once.
	org.w3c.dom.Document doc = getXmlDocument();
	Node node = (Node)XmlUtils.query(doc, "taskDefinition/handler", javax.xml.xpath.XPathConstants.NODE);
	return XmlUtils.toString(node);
    }

    @javax.persistence.Transient
    public String getNameFromXml() {
        org.w3c.dom.Document doc = getXmlDocument();
        Node node = (Node)XmlUtils.query(doc, "taskDefinition", javax.xml.xpath.XPathConstants.NODE);
        // Needs a name attribute on taskDefinition: getNamedItem returns null when it is absent,
        // and getNodeValue then throws.
        return node.getAttributes().getNamedItem("name").getNodeValue();
    }
  
  @javax.persistence.Transient
    public String getDescriptionFromXml() {
        org.w3c.dom.Document doc = getXmlDocument();
        Node node = (Node)XmlUtils.query(doc, "taskDefinition/description", javax.xml.xpath.XPathConstants.NODE);
        return node.getTextContent();
    }

    @javax.persistence.Transient
    public java.util.List<java.util.Map<String,Object>> getParametersFromXml() {
        java.util.List<java.util.Map<String,Object>> parameters = new java.util.ArrayList<java.util.Map<String,Object>>();

        org.w3c.dom.Document doc = getXmlDocument();
        NodeList nodes = (NodeList)XmlUtils.query(doc, "taskDefinition/parameters/parameter", javax.xml.xpath.XPathConstants.NODESET);
        // Builds one map per parameter element in document order; each key is always present, with
        // null where the attribute is missing.
        for (int i = 0; i < nodes.getLength(); i++) {
            java.util.Map<String,Object> parameterMap = new java.util.LinkedHashMap<String,Object>();

            Node parameterNode = nodes.item(i);
            NamedNodeMap parameterAttributes = parameterNode.getAttributes();

            // The exposed "name" comes from the label attribute, and "description" below comes
            // from tooltip.
            parameterMap.put("name", getNodeContent(parameterAttributes.getNamedItem("label")));
            // getTextContent joins the text of all descendants, so the default value is the
            // element's full text content.
            parameterMap.put("defaultValue", getNodeContent(parameterNode));

            parameterMap.put("menu", getNodeContent(parameterAttributes.getNamedItem("menu")));
            parameterMap.put("dependsOnId", getNodeContent(parameterAttributes.getNamedItem("dependsOnId")));
            parameterMap.put("dependsOnValue", getNodeContent(parameterAttributes.getNamedItem("dependsOnValue")));
            parameterMap.put("description", getNodeContent(parameterAttributes.getNamedItem("tooltip")));
            parameterMap.put("id", getNodeContent(parameterAttributes.getNamedItem("id")));

            // Missing or blank becomes "false"; only a value equal to "true" after trimming, in
            // any case, gives true, so " TRUE " is true and "yes" is false.
            String requiredString = org.apache.commons.lang3.StringUtils.defaultIfBlank(getNodeContent(parameterAttributes.getNamedItem("required")), "false");
            parameterMap.put("required", requiredString.trim().equalsIgnoreCase("true"));

            parameters.add(parameterMap);
        }
        return parameters;
    }

    @javax.persistence.Transient
    public java.util.List<java.util.Map<String,Object>> getResultsFromXml() {
        java.util.List<java.util.Map<String,Object>> results = new java.util.ArrayList<java.util.Map<String,Object>>();

        org.w3c.dom.Document doc = getXmlDocument();
        NodeList nodes = (NodeList)XmlUtils.query(doc, "taskDefinition/results/result", javax.xml.xpath.XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node resultNode = nodes.item(i);
            NamedNodeMap resultAttributes = resultNode.getAttributes();
            java.util.Map<String,Object> resultMap = new java.util.LinkedHashMap<String,Object>();

            // Each result map carries only the name attribute, or null when the attribute is
            // absent.
            resultMap.put("name", getNodeContent(resultAttributes.getNamedItem("name")));

            results.add(resultMap);
        }
        return results;
    }

    // Turns an absent attribute into null instead of throwing, for the parameter and result
    // readers.
    private String getNodeContent(Node node) {
        String value = null;
        if (node != null){
            value = node.getTextContent();
        }
        return value;
    }

    @javax.persistence.Transient
    public String getDeferrable() {
	org.w3c.dom.Document doc = getXmlDocument();
	Node node = (Node)XmlUtils.query(doc, "taskDefinition/deferrable", javax.xml.xpath.XPathConstants.NODE);
	// Returns the raw element text with no parsing into a boolean.
	return node.getTextContent();

    }

    @javax.persistence.Transient
    public String getVisible() {
	org.w3c.dom.Document doc = getXmlDocument();
	Node node = (Node)XmlUtils.query(doc, "taskDefinition/visible", javax.xml.xpath.XPathConstants.NODE);
	// Like getDeferrable, returns the raw text of the visible element.
	return node.getTextContent();
    }
}
