/*
 * Exposes generic create, read, update, delete, list and association-editing operations over the
 * Hibernate-mapped model classes, each addressed by its simple class name. The full class name is
 * derived from that simple name by adding the models package prefix, and the HQL alias by adding
 * "_" to the uncapitalized name. Select lists hold the alias plus every dotted field path the
 * model declares. A lazily built, statically shared structures map is made from Hibernate class
 * and collection metadata and gives each property's type, required flag, options and association
 * details; the association methods read it to find the child class, the foreign key and the
 * multiplicity. Writes set the caller's identity id in a BaseListener thread local around their
 * transaction and remove it in a finally block, and create and update return a fresh retrieve of
 * the stored row.
 */
package com.norlelio.task.web.servlets;

import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.web.ParameterMap;
import com.norlelio.core.v1.web.ParameterObjectBuilder;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseListener;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.ApplicationProperty;
import com.norlelio.task.models.ConsolePolicyRule;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceRootProperty;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.TaskHandlerProperty;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.collection.OneToManyPersister;
import org.hibernate.type.CollectionType;
import org.hibernate.type.EntityType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.Type;

public class RawServlet extends TaskBaseServlet {
    private final static Logger logger = LogManager.getLogger(RawServlet.class);
    /**
     * Page size used by list and listAssociated when the request has no limit. A page that comes
     * back exactly this full is also the trigger for running a separate count query.
     */
    private final static int DEFAULT_PAGE_SIZE = 25;

    /**
     * Allowed values for each enumerated property, keyed first by fully qualified model class name
     * and then by property path. getPropertyDefinition copies a matching list into a property's
     * "options" entry. The outer keys must equal the entity names that getAllClassMetadata
     * reports, because those are what getPropertyDefinition receives as className. Both levels are
     * TreeMaps, so they iterate in sorted key order.
     */
    private static final Map<String, Map<String, List<String>>> ENUM_VALUES = new TreeMap<String, Map<String, List<String>>>() {{
        
        put(ApplicationProperty.class.getName(), new TreeMap<String, List<String>>() {{
            put(ApplicationProperty.TYPE.getPropertyPath(), ApplicationProperty.Type.getValues());
        }});
        
        put(ConsolePolicyRule.class.getName(), new TreeMap<String, List<String>>() {{
            // Unlike the other entries, these options come from Consoles rather than a Type or
            // Status enum, and they are captured once, when this class is initialized.
            put(ConsolePolicyRule.CONSOLE_NAME.getPropertyPath(), Consoles.getConsoleNames());
        }});
        
        put(Task.class.getName(), new TreeMap<String, List<String>>() {{
            put(Task.STATUS.getPropertyPath(), Task.Status.getValues());
        }});
        
        put(PolicyRule.class.getName(), new TreeMap<String, List<String>>() {{
            put(PolicyRule.TYPE.getPropertyPath(), PolicyRule.Type.getValues());
        }});
        
        put(SourceRootProperty.class.getName(), new TreeMap<String, List<String>>() {{
            put(SourceRootProperty.TYPE.getPropertyPath(), SourceRootProperty.Type.getValues());
        }});
        
        put(TaskException.class.getName(), new TreeMap<String, List<String>>() {{
            put(TaskException.STATUS.getPropertyPath(), TaskException.Status.getValues());
        }});
        
        put(TaskHandler.class.getName(), new TreeMap<String, List<String>>() {{
            put(TaskHandler.STATUS.getPropertyPath(), TaskHandler.Status.getValues());
        }});
        
        put(TaskHandlerProperty.class.getName(), new TreeMap<String, List<String>>() {{
            put(TaskHandlerProperty.TYPE.getPropertyPath(), TaskHandlerProperty.Type.getValues());
        }});
        
        // Tree has two enumerated properties, so its inner map holds two entries; Trigger below
        // holds three.
        put(Tree.class.getName(), new TreeMap<String, List<String>>() {{
            put(Tree.STATUS.getPropertyPath(), Tree.Status.getValues());
            put(Tree.TYPE.getPropertyPath(), Tree.Type.getValues());
        }});
        
        put(Trigger.class.getName(), new TreeMap<String, List<String>>() {{
            put(Trigger.ACTION.getPropertyPath(), Trigger.Action.getValues());
            put(Trigger.MODE.getPropertyPath(), Trigger.Mode.getValues());
            put(Trigger.STATUS.getPropertyPath(), Trigger.Status.getValues());
        }});
        
    }};
    
    /**
     * Cache for structures(adapter), null until the first call builds it. It is static, so every
     * instance shares it, and volatile, so a thread that reads it outside the lock sees the
     * reference the building thread wrote.
     */
    private static volatile TreeMap<String,Map<String,Object>> structures = null;

    /**
     * Unauthenticated callers are sent to authentication, and any caller with an identity gets a
     * 403 response; this method dispatches to none of the operations below.
     */
    @Override
    public void process(TaskActionRequest request) throws Exception {
        Identity identity = request.getIdentity();
        
        if (identity == null) {
            request.authenticate();
        }
        else {
            request.renderError(403, "Not Implemented");
        }
    }
    
    /**
     * Builds (once) and returns the model structures by inspecting the
     * Hibernate class metadata and the nested fields declared by each model.
     * 
     * The resulting Map has the following format:
     * model-simple-name
     *   property-name
     *     type=Boolean, Number, String, Text, File, Timestamp, or an
     *          association map (class, foreignKey, multiplicity)
     *     required=true (optional)
     *     options=[...] // Possible values for the field (optional)
     * 
     * @param adapter The adapter from which to get the session factory.
     * @return The Map containing the model definitions.
     */
    public Map<String,Map<String,Object>> structures(TaskAdapter adapter) {
        // The outer check skips the lock once the map exists. The inner check, taken under the
        // lock, stops a caller that waited on this instance from building the map a second time.
        if (structures == null) {
            synchronized(this) {
                if (structures == null) {

                    // Id Definition
                    Map<String,Object> idDefinition = new TreeMap<String,Object>();
                    // This one map object is stored under "id" in every model, so a change to it
                    // would show up in all models at once.
                    idDefinition.put("type", "Number");

                    structures = new TreeMap<String,Map<String,Object>>();

                    // Process the session factory to retrieve the entity
                    // definition information
                    SessionFactory factory = adapter.getSessionFactory();
                    // The keys of this map are entity names, and they are passed on as className
                    // to getPropertyDefinition and BaseModel.getFields.
                    Map<String,ClassMetadata> entityDefinitions = factory.getAllClassMetadata();
                    
                    for (Map.Entry<String,ClassMetadata> entry : entityDefinitions.entrySet()) {
                        String className = entry.getKey();
                        ClassMetadata classMetadata = entry.getValue();
                        // Models are keyed by simple name, so two mapped classes with the same
                        // simple name in different packages share one key, and the one processed
                        // later replaces the earlier one.
                        String classSimpleName = classMetadata.getMappedClass().getSimpleName();
                        Map<String,Object> properties = new TreeMap<String,Object>();

                        // Add the id property to the model
                        properties.put("id", idDefinition);

                        // Add each property (regular attribute or nested
                        // association)
                        for (String propertyName : classMetadata.getPropertyNames()) {
                            // Each mapped property gets its type, its required flag when the
                            // column is not nullable, and its options when ENUM_VALUES has an
                            // entry for it.
                            Object definition = getPropertyDefinition(factory, className, propertyName);
                            properties.put(propertyName, definition);
                        }

                        // Add each field with a nested property path
                        Collection<Field> fields = BaseModel.getFields(entry.getKey()).values();
                        for (Field field : fields) {
                            // Only paths with a dot, such as "a.b", are added here; those are the
                            // same dotted paths that getColumnNames places in the select lists.
                            if (field.getPropertyPath().contains(".")) {
                                Object definition = getPropertyDefinition(factory, className, field.getPropertyPath());
                                properties.put(field.getPropertyPath(), definition);
                            }
                        }

                        structures.put(classSimpleName, properties);
                    }
                }
            }
        }
        // The shared map itself is returned with no copy made, so any change a caller makes to it
        // is seen by every later caller.
        return structures;
    }
    
    /**
     * Hydrates a new model from the property map and saves it in its own transaction, with the
     * caller's identity id held in the BaseListener thread local. It then re-reads the row through
     * retrieve so the result has the same shape as list and retrieve output. An unknown simple
     * name fails in getModelClass with a RuntimeException rather than with the declared checked
     * exceptions.
     */
    public Map<String,Object> create(TaskAdapter adapter, String classSimpleName, Map<String,Object> properties) throws ClassNotFoundException, IllegalAccessException, InstantiationException, UnsupportedOperationException {
        // Retrieve the model class
        Class modelClass = getModelClass(classSimpleName);
        // Generate model
        BaseModel entity = adapter.jsonHydrate(modelClass, properties);
        // Persist to database
        BaseListener.setIdentityIdThreadLocal(adapter.getIdentityId());
        // The finally block removes the identity id even when beginTransaction, saveOrUpdate or
        // commit throws, so it never outlives this call.
        try {
            adapter.getSession().beginTransaction();
            adapter.getSession().saveOrUpdate(entity);
            adapter.getSession().getTransaction().commit();
            adapter.getSession().flush();
        }
        finally {
            BaseListener.removeIdentityIdThreadLocal();
        }
        
        // getId is read after saveOrUpdate, which assigns the id to a new entity. retrieve returns
        // null if its query finds no row with that id.
        return retrieve(adapter, classSimpleName, entity.getId().toString());
    }
    
    /**
     * The record is read through retrieve inside the delete transaction, before the delete, so the
     * caller gets back the values that were removed. A non-numeric id throws NumberFormatException
     * from Long.valueOf.
     */
    public Map<String,Object> delete(TaskAdapter adapter, String classSimpleName, String id, Map<String, String[]> requestParameters) {
        Map<String,Object> result = null;
        // Retrieve the model class
        Class modelClass = getModelClass(classSimpleName);
        // Persist to database
        BaseListener.setIdentityIdThreadLocal(adapter.getIdentityId());
        try {
            adapter.getSession().beginTransaction();
            result = retrieve(adapter, classSimpleName, id);
            // load returns a proxy without querying, and delete then removes that instance by
            // entity name.
            adapter.getSession().delete(modelClass.getName(), adapter.getSession().load(modelClass.getName(), Long.valueOf(id)));
            adapter.getSession().getTransaction().commit();
        }
        finally {
            BaseListener.removeIdentityIdThreadLocal();
        }
        return result;
    }
    
    public List<Map<String,Object>> deleteAll(TaskAdapter adapter, String classSimpleName, Map<String, String[]> requestParameters) {
        throw new UnsupportedOperationException("Not implemented.");
    }
    
    /**
     * Returns one page of records plus paging data, under the keys count, limit, offset and
     * records in that order. query and order are placed into the HQL as given, so they must be
     * written against the alias from getModelEntityName, for example "_task.id > 10" for Task.
     */
    public Map<String,Object> list(TaskAdapter adapter, String classSimpleName, Map<String, String[]> requestParameters) {
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        // Bypass the deactivated filter
        adapter.getSession().disableFilter("DeactivatedExclude");
        
        // Parse the request parameters
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        String query = parameters.getString("query");
        String order = parameters.getString("order");
        // offset defaults to 0 and limit to DEFAULT_PAGE_SIZE when the parameter is absent; a
        // value that is present but not numeric throws NumberFormatException.
        int offset = parameters.get("offset") == null ? 0 : Integer.valueOf(parameters.getString("offset"));
        int limit = parameters.get("limit") == null ? DEFAULT_PAGE_SIZE : Integer.valueOf(parameters.getString("limit"));

        // Build parameters for generating HQL query
        String className = getModelClassName(classSimpleName);
        String entityName = getModelEntityName(classSimpleName);
        // For Task with one declared field path "a.b", the column list is ["_task", "_task.a.b"],
        // so each row carries the whole entity followed by each dotted value.
        List<String> columnNames = getColumnNames(className, entityName);

        // Bulid HQL for running actual query
        StringBuilder listQueryBuffer = new StringBuilder();
        // With no dotted fields this builds, for example, "SELECT _task FROM
        // com.norlelio.task.models.Task _task".
        listQueryBuffer.append("SELECT ")
            .append(StringUtils.join(columnNames, ", "))
            .append(" FROM ").append(className)
            .append(" ").append(entityName);

        if (StringUtils.isNotBlank(query)) {
            listQueryBuffer.append(" WHERE ").append(query);
        }
        if (StringUtils.isNotBlank(order)) {
            listQueryBuffer.append(" ORDER BY ").append(order);
        }
        // Get the records
        Query listQuery = adapter.getSession().createQuery(listQueryBuffer.toString())
            .setFirstResult(offset)
            .setMaxResults(limit);
        // When more than one column is selected, Hibernate returns each row as an Object[], and as
        // a single object otherwise; toJsonObject is given columnNames so it can pair the values
        // with their names.
        List rows = listQuery.list();
        List<Object> records = new ArrayList<Object>();
        for (Object row : rows) {
            records.add(adapter.toJsonObject(columnNames, row));
        }

        // Only get a total count if the result count is the same as the page 
        // size, otherwise just estimate the record count based on the recieved
        // set of records.
        Integer count = null;
        // With limit 25, a full page of 25 rows runs the count query, while 10 rows gives count
        // 10. At offset 50, a final page of 3 rows reports count 3 rather than 53, because count
        // is only the size of this page.
        if (records.size() == limit) {
            StringBuilder countQueryBuffer = new StringBuilder();
            // The count query uses the same FROM and WHERE as the listing but leaves out ORDER BY,
            // which does not change a count.
            countQueryBuffer.append("SELECT count(*)")
                .append(" FROM ").append(className)
                .append(" ").append(entityName);
            if (StringUtils.isNotBlank(query)) {
                countQueryBuffer.append(" WHERE ").append(query);
            }
            // Get the total count
            Query countQuery = adapter.getSession().createQuery(countQueryBuffer.toString());
            // Hibernate returns count(*) as a Long; intValue narrows it to fit the int-style count
            // that the page-only branch produces.
            count = ((Long)countQuery.uniqueResult()).intValue();
        }

        results.put("count", count == null ? records.size() : count);
        results.put("limit", limit);
        results.put("offset", offset);
        results.put("records", records);

        return results;
    }    
    
    /**
     * Returns null when no row has the id. Limiting the query to two rows is enough to tell one
     * match from several, and several matches throw with the HQL in the message. The unqualified
     * "id" resolves against the single entity in the FROM clause.
     */
    public Map<String,Object> retrieve(TaskAdapter adapter, String classSimpleName, String id) {
        Map<String,Object> result = null;
        // Bypass the deactivated filter
        adapter.getSession().disableFilter("DeactivatedExclude");

        // Build parameters for generating HQL query
        String className = getModelClassName(classSimpleName);
        String entityName = getModelEntityName(classSimpleName);
        List<String> columnNames = getColumnNames(className, entityName);

        // Bulid HQL for running actual query
        StringBuilder listQueryBuffer = new StringBuilder();
        listQueryBuffer.append("SELECT ")
            .append(StringUtils.join(columnNames, ", "))
            .append(" FROM ").append(className)
            .append(" ").append(entityName)
            .append(" WHERE id = :id");

        // Get the record
        Query listQuery = adapter.getSession().createQuery(listQueryBuffer.toString()).setParameter("id", Long.valueOf(id)).setMaxResults(2);
        List rows = listQuery.list();
        if (rows.size() == 1) {
            result = adapter.toJsonObject(columnNames, rows.get(0));
        }
        else if (rows.size() > 1) {
            throw new RuntimeException("Multiple results matched: "+listQueryBuffer.toString());
        }

        return result;
    }
    
    /**
     * get loads the current entity, and the given properties are hydrated onto it before the
     * transaction begins and before the identity id is set. The save and the re-read then follow
     * the same steps as in create.
     */
    public Map<String,Object> update(TaskAdapter adapter, String classSimpleName, String id, Map<String, Object> properties) {
        // Retrieve the model class
        Class modelClass = getModelClass(classSimpleName);
        BaseModel entity = (BaseModel) adapter.getSession().get(modelClass.getName(), Long.valueOf(id));
        adapter.jsonHydrate(entity, properties);
        // Persist to database
        BaseListener.setIdentityIdThreadLocal(adapter.getIdentityId());
        try {
            adapter.getSession().beginTransaction();
            adapter.getSession().saveOrUpdate(entity);
            adapter.getSession().getTransaction().commit();
            adapter.getSession().flush();
        }
        finally {
            BaseListener.removeIdentityIdThreadLocal();
        }
        
        return retrieve(adapter, classSimpleName, entity.getId().toString());
    }
    
    public List<Map<String,Object>> updateAll(TaskAdapter adapter, String classSimpleName, Map<String, String[]> requestParameters) {
        getModelClassName(classSimpleName);
        throw new UnsupportedOperationException("Not implemented.");
    }
    
    /**
     * Adds children to a ManyToMany property: the ids of the current children are merged with the
     * requested ids, and the property is replaced with proxies for that union. For example,
     * current children 3 and 7 with ids ["7","9"] give the set {3,7,9}; duplicates collapse and
     * the new list is ordered by id.
     */
    public void addAssociated(TaskAdapter adapter, String classSimpleName, String id, String propertyName, Map<String, String[]> requestParameters) {
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        
        // A missing ids parameter is rejected, while an empty list passes and the collection is
        // rewritten with its current members.
        List<String> ids = parameters.getList("ids");
        if (ids == null) {
           throw new IllegalArgumentException("Missing required parameter: ids[]"); 
        }
        
        // An unknown classSimpleName or propertyName gives null here and a NullPointerException on
        // the lookup that follows. A property that is not an association has a String "type", so
        // the cast to Map fails with a ClassCastException.
        Map<String,Object> modelFields = structures(adapter).get(classSimpleName);
        Map<String,Object> fieldDefinition = (Map<String,Object>)modelFields.get(propertyName);
        Map<String,String> associationField = (Map<String,String>) fieldDefinition.get("type");
        String childClassSimpleName = associationField.get("class");
        String multiplicity = associationField.get("multiplicity");
        
        // Other multiplicities are refused because their links are held through a foreign key,
        // which this method does not write.
        if (!"ManyToMany".equals(multiplicity)) {
            throw new IllegalArgumentException("Only ManyToMany associations can be explicitely set.");
        }
        
        String parentClassName = getModelClassName(classSimpleName);
        String childClassName = getModelClassName(childClassSimpleName);
        
        ClassMetadata parentClassMetadata = adapter.getSessionFactory().getClassMetadata(parentClassName);
        
        Object entity = adapter.getSession().get(parentClassName, Long.valueOf(id));
        if (entity == null) {
            throw new IllegalArgumentException("Unable to locate the "+classSimpleName+" entry: "+id);
        }
        
        
        TreeSet<Long> childIds = new TreeSet<Long>();
        // The current collection is read through the metadata and reduced to ids, so the merge
        // below works on plain Long values.
        for (BaseModel child : (List<BaseModel>)parentClassMetadata.getPropertyValue(entity, propertyName)) {
            childIds.add(child.getId());
        }
        
        // Add the requested ids
        for (String childId : ids) {
            childIds.add(Long.valueOf(childId));
        }
        
        // Retrieve the child entities
        List<Object> children = new ArrayList<Object>();
        for (Long childId : childIds) {
            // load returns proxies without checking that the rows exist, so this loop runs no
            // per-child select.
            children.add(adapter.getSession().load(childClassName, Long.valueOf(childId)));
        }
        
        // The whole property is replaced with a new ArrayList; the existing collection is not
        // modified in place.
        parentClassMetadata.setPropertyValue(entity, propertyName, children);

        // Persist to database
        BaseListener.setIdentityIdThreadLocal(adapter.getIdentityId());
        try {
            adapter.getSession().beginTransaction();
            adapter.getSession().saveOrUpdate(entity);
            adapter.getSession().getTransaction().commit();
            adapter.getSession().flush();
        }
        finally {
            BaseListener.removeIdentityIdThreadLocal();
        }


    }
    
    /**
     * Lists one page of the children linked to a parent, and returns them in the same result shape
     * as list. For OneToMany the child entity is filtered by the foreign key from structures, for
     * example "WHERE parentProp.id = :id". For ManyToMany the parent is joined to its collection
     * under the child alias, for example "FROM Parent _parent JOIN _parent.prop _child WHERE
     * _parent.id = :id". The child alias then feeds the select list.
     */
    public Map<String,Object> listAssociated(TaskAdapter adapter, String classSimpleName, String id, String propertyName, Map<String, String[]> requestParameters) {
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        
        // Bypass the deactivated filter
        adapter.getSession().disableFilter("DeactivatedExclude");

        // Parse the request parameters
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        String query = parameters.getString("query");
        String order = parameters.getString("order");
        int offset = parameters.get("offset") == null ? 0 : Integer.valueOf(parameters.getString("offset"));
        int limit = parameters.get("limit") == null ? DEFAULT_PAGE_SIZE : Integer.valueOf(parameters.getString("limit"));

        // Retrieve the field definitions for the class
        Map<String,Object> modelFields = structures(adapter).get(classSimpleName);
        Map<String,Object> fieldDefinition = (Map<String,Object>)modelFields.get(propertyName);
        Map<String,String> associationField = (Map<String,String>) fieldDefinition.get("type");
        
        // Retrieve information about the target entity
        String childClassSimpleName = associationField.get("class");
        String foreignKey = associationField.get("foreignKey");
        String multiplicity = associationField.get("multiplicity");
        
        // Build parameters for generating HQL query
        String parentClassName = getModelClassName(classSimpleName);
        String parentEntityName = getModelEntityName(classSimpleName);
        String childClassName = getModelClassName(childClassSimpleName);
        String childEntityName = getModelEntityName(childClassSimpleName);
        // Columns are built from the child class and child alias, because the selected rows are
        // children in both forms.
        List<String> columnNames = getColumnNames(childClassName, childEntityName);

        // Bulid HQL for running actual query
        StringBuilder buffer = new StringBuilder();
        if ("OneToMany".equals(multiplicity)) {
            buffer.append(" FROM ").append(childClassName)
                .append(" ").append(childEntityName)
                .append(" WHERE ").append(foreignKey).append(" = :id");
        }
        else if ("ManyToMany".equals(multiplicity)) {
            buffer.append(" FROM ").append(parentClassName)
                .append(" ").append(parentEntityName)
                .append(" JOIN ").append(parentEntityName).append(".").append(propertyName)
                .append(" ").append(childEntityName)
                .append(" WHERE ").append(parentEntityName).append(".id = :id");
        }
        else {
            throw new RuntimeException("Unexpected association type for "+parentClassName+"."+propertyName+" (expected OneToMany or ManyToMany): "+multiplicity);
        }
        if (StringUtils.isNotBlank(query)) {
            // Both forms already contain a WHERE clause, so the caller's query is appended with
            // AND and wrapped in parentheses to keep an OR in it from escaping the id condition.
            buffer.append(" AND (").append(query).append(")");
        }
        
        StringBuilder listQueryBuffer = new StringBuilder();
        listQueryBuffer.append("SELECT ")
            .append(StringUtils.join(columnNames, ", "))
            .append(buffer.toString());
        if (StringUtils.isNotBlank(order)) {
            listQueryBuffer.append(" ORDER BY ").append(order);
        }

        // Get the records
        Query listQuery = adapter.getSession().createQuery(listQueryBuffer.toString())
            .setParameter("id", Long.valueOf(id))
            .setFirstResult(offset)
            .setMaxResults(limit);
        List rows = listQuery.list();
        List<Object> records = new ArrayList<Object>();
        for (Object row : rows) {
            records.add(adapter.toJsonObject(columnNames, row));
        }

        // Only get a total count if there is a possibility there are more than a
        // single page of records
        Integer count = null;
        // As in list, the count query only runs when the page is full; otherwise count is the
        // number of rows returned on this page.
        if (records.size() == limit) {
            // Get the total count
            Query countQuery = adapter.getSession().createQuery("SELECT count(*) "+buffer.toString())
                .setParameter("id", Long.valueOf(id));
            count = ((Long)countQuery.uniqueResult()).intValue();
        }

        results.put("count", count == null ? records.size() : count);
        results.put("limit", limit);
        results.put("offset", offset);
        results.put("records", records);

        return results;
    }
    
    /**
     * The mirror of addAssociated: the requested ids are taken out of the current child ids, and
     * the property is replaced with what remains. For example, current {3,7,9} with ids ["7","12"]
     * gives {3,9}; an id that is not linked, such as 12, is simply ignored.
     */
    public void removeAssociated(TaskAdapter adapter, String classSimpleName, String id, String propertyName, Map<String, String[]> requestParameters) {
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        
        List<String> ids = parameters.getList("ids");
        if (ids == null) {
           throw new IllegalArgumentException("Missing required parameter: ids[]"); 
        }
        
        Map<String,Object> modelFields = structures(adapter).get(classSimpleName);
        Map<String,Object> fieldDefinition = (Map<String,Object>)modelFields.get(propertyName);
        Map<String,String> associationField = (Map<String,String>) fieldDefinition.get("type");
        String childClassSimpleName = associationField.get("class");
        String multiplicity = associationField.get("multiplicity");
        
        if (!"ManyToMany".equals(multiplicity)) {
            throw new IllegalArgumentException("Only ManyToMany associations can be explicitely set.");
        }
        
        String parentClassName = getModelClassName(classSimpleName);
        String childClassName = getModelClassName(childClassSimpleName);
        
        ClassMetadata parentClassMetadata = adapter.getSessionFactory().getClassMetadata(parentClassName);
        
        Object entity = adapter.getSession().get(parentClassName, Long.valueOf(id));
        if (entity == null) {
            throw new IllegalArgumentException("Unable to locate the "+classSimpleName+" entry: "+id);
        }
        
        TreeSet<Long> childIds = new TreeSet<Long>();
        for (BaseModel child : (List<BaseModel>)parentClassMetadata.getPropertyValue(entity, propertyName)) {
            childIds.add(child.getId());
        }
        
        // Remove the appropriate ids
        for (String childId : ids) {
            // TreeSet.remove returns false for an id that is not present and does not throw, so
            // unknown ids have no effect.
            childIds.remove(Long.valueOf(childId));
        }
        
        // Retrieve the child entities
        List<Object> children = new ArrayList<Object>();
        for (Long childId : childIds) {
            children.add(adapter.getSession().load(childClassName, Long.valueOf(childId)));
        }
        
        parentClassMetadata.setPropertyValue(entity, propertyName, children);

        // Persist to database
        BaseListener.setIdentityIdThreadLocal(adapter.getIdentityId());
        try {
            adapter.getSession().beginTransaction();
            adapter.getSession().saveOrUpdate(entity);
            adapter.getSession().getTransaction().commit();
            adapter.getSession().flush();
        }
        finally {
            BaseListener.removeIdentityIdThreadLocal();
        }
    }
    
    /**
     * Replaces a ManyToMany property with exactly the listed ids, in request order, without
     * reading the current children. An empty ids list empties the association. Unlike
     * addAssociated, duplicate ids are not collapsed here.
     */
    public void setAssociated(TaskAdapter adapter, String classSimpleName, String id, String propertyName, Map<String, String[]> requestParameters) {
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        
        List<String> ids = parameters.getList("ids");
        if (ids == null) {
           throw new IllegalArgumentException("Missing required parameter: ids[]"); 
        }
        
        Map<String,Object> modelFields = structures(adapter).get(classSimpleName);
        Map<String,Object> fieldDefinition = (Map<String,Object>)modelFields.get(propertyName);
        Map<String,String> associationField = (Map<String,String>) fieldDefinition.get("type");
        String childClassSimpleName = associationField.get("class");
        String multiplicity = associationField.get("multiplicity");
        
        if (!"ManyToMany".equals(multiplicity)) {
            throw new IllegalArgumentException("Only ManyToMany associations can be explicitely set.");
        }
        
        String parentClassName = getModelClassName(classSimpleName);
        String childClassName = getModelClassName(childClassSimpleName);
        
        ClassMetadata parentClassMetadata = adapter.getSessionFactory().getClassMetadata(parentClassName);
        
        Object entity = adapter.getSession().get(parentClassName, Long.valueOf(id));
        if (entity == null) {
            throw new IllegalArgumentException("Unable to locate the "+classSimpleName+" entry: "+id);
        }
        
        // Retrieve the child entities
        List<Object> children = new ArrayList<Object>();
        for (String childId : ids) {
            children.add(adapter.getSession().load(childClassName, Long.valueOf(childId)));
        }
        
        parentClassMetadata.setPropertyValue(entity, propertyName, children);

        // Persist to database
        BaseListener.setIdentityIdThreadLocal(adapter.getIdentityId());
        try {
            adapter.getSession().beginTransaction();
            adapter.getSession().saveOrUpdate(entity);
            adapter.getSession().getTransaction().commit();
            adapter.getSession().flush();
        }
        finally {
            BaseListener.removeIdentityIdThreadLocal();
        }
    }
    
    // Private Class Methods
    
    private List<String> getColumnNames(String className, String entityName) {
        List<String> results = new ArrayList<String>();
        
        results.add(entityName);
        for (Field field : BaseModel.getFields(className).values()) {
            if (field.getPropertyPath().contains(".")) {
                results.add(entityName+"."+field.getPropertyPath());
            }
        }
        
        return results;
    }
    
    /**
     * Resolves only classes in the models package. A name that does not match one is turned into
     * an unchecked RuntimeException with the full class name in the message.
     */
    private Class getModelClass(String classSimpleName) {
        try {
            Class result = Class.forName("com.norlelio.task.models."+classSimpleName);
            return result;
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException("Unknown class: com.norlelio.task.models."+classSimpleName);
        }
    }
    
    /**
     * This is plain string concatenation; no check is made here that the class exists or is
     * mapped.
     */
    private String getModelClassName(String classSimpleName) {
        return new StringBuffer("com.norlelio.task.models.")
            .append(classSimpleName).toString();
    }
    
    /**
     * For example, "TaskHandler" becomes "_taskHandler", and every HQL statement in this class
     * uses that as the alias.
     */
    private String getModelEntityName(String classSimpleName) {
        return new StringBuffer("_")
            .append(StringUtils.uncapitalize(classSimpleName)).toString();
    }
    
    /**
     * Follows a dotted path from className. The required flag and the options come from the first
     * segment on the starting class, while the type comes from the last segment. For example, with
     * "a.b" the required flag is read for "a" on className and the type is read for "b" on the
     * class that "a" returns.
     */
    private TreeMap<String,Object> getPropertyDefinition(SessionFactory sessionFactory, String className, String propertyPath) {
        TreeMap<String,Object> result = new TreeMap<String,Object>();

        Map<String,Object> collectionMetadata = sessionFactory.getAllCollectionMetadata();
        // Wrapped in a new ArrayList because the fixed-size list from Arrays.asList would throw on
        // remove(0), which is how the loop below consumes segments.
        ArrayList<String> path = new ArrayList(Arrays.asList(propertyPath.split("\\.")));
        ClassMetadata classMetadata = sessionFactory.getClassMetadata(className);

        String propertyName = path.remove(0);
        Type propertyType = classMetadata.getPropertyType(propertyName);

        String[] propertyNames = classMetadata.getPropertyNames();
        boolean[] propertyNullability = classMetadata.getPropertyNullability();
        // Property names are mapped to their positions so nullability can be looked up by name. A
        // name that is not in getPropertyNames, such as the identifier, gets no required flag.
        Map<String,Integer> propertyIndexes = new LinkedHashMap<String,Integer>();
        for (int i=0; i<propertyNames.length; i++) {
            propertyIndexes.put(propertyNames[i], i);
        }

        if (propertyIndexes.get(propertyName) != null) {
            boolean isNullable = propertyNullability[propertyIndexes.get(propertyName)];
            if (!isNullable) {
                result.put("required", true);
            }
        }

        // Matched against the first path segment only, so a dotted path receives the options of
        // its first segment when that segment has an entry.
        if (ENUM_VALUES.containsKey(className) && ENUM_VALUES.get(className).containsKey(propertyName)) {
            result.put("options", ENUM_VALUES.get(className).get(propertyName));
        }

        // Each step moves to the metadata of the class returned by the previous segment's type and
        // reads the next segment's type there.
        while (!path.isEmpty()) {
            classMetadata = sessionFactory.getClassMetadata(propertyType.getReturnedClass());
            propertyName = path.remove(0);
            propertyType = classMetadata.getPropertyType(propertyName);
        }

        // These are Hibernate type names. Any name not matched here goes to the association
        // branch, which throws for a type that is neither an entity nor a collection, such as
        // "double".
        if ("boolean".equals(propertyType.getName())) {
            result.put("type", "Boolean");
        }
        else if ("integer".equals(propertyType.getName()) || "long".equals(propertyType.getName())) {
            result.put("type", "Number");
        }
        // Handle files
        else if ("materialized_blob".equals(propertyType.getName())) {
            result.put("type", "File");
        }
        else if ("materialized_clob".equals(propertyType.getName()) || "org.hibernate.type.StringClobType".equals(propertyType.getName())) {
            result.put("type", "Text");
        }
        // Handle strings
        else if ("string".equals(propertyType.getName())) {
            result.put("type", "String");
        }
        // Handle timestamps
        else if ("timestamp".equals(propertyType.getName())) {
            result.put("type", "Timestamp");
        }
        // Handle associations
        else {
            Map<String,String> associationType = new LinkedHashMap<String,String>();

            SessionFactoryImplementor factory = (SessionFactoryImplementor)sessionFactory;

            // Handle single entity associations
            if (propertyType instanceof EntityType) {
                EntityType entityType = (EntityType)propertyType;
                // Both single-entity forms give the full propertyPath plus ".id" as the foreign
                // key, so it can be used directly against the owning alias.
                if (entityType.isLogicalOneToOne()) {
                    associationType.put("class", entityType.getReturnedClass().getSimpleName());
                    associationType.put("foreignKey", propertyPath + ".id");
                    associationType.put("multiplicity", "OneToOne");
                }
                else {
                    associationType.put("class", entityType.getReturnedClass().getSimpleName());
                    associationType.put("foreignKey", propertyPath + ".id");
                    associationType.put("multiplicity", "ManyToOne");
                }
            }
            // Handle one-to-many and many-to-many relationships
            else if (propertyType instanceof CollectionType) {
                CollectionType collectionType = (CollectionType)propertyType;
                // The element type of the collection supplies the child class that is recorded
                // under "class".
                ManyToOneType entityType = (ManyToOneType)collectionType.getElementType(factory);
                Object collectionPersister = collectionMetadata.get(collectionType.getRole());

                // A OneToManyPersister means the children hold the key, so the foreign key is the
                // child's mappedBy property plus ".id", which listAssociated uses in its WHERE
                // clause. Any other persister is reported as ManyToMany and gets no foreignKey
                // entry.
                if (collectionPersister instanceof OneToManyPersister) {
                    OneToManyPersister persister = (OneToManyPersister)collectionPersister;
                    associationType.put("class", entityType.getReturnedClass().getSimpleName());
                    associationType.put("foreignKey", persister.getMappedByProperty() + ".id");
                    associationType.put("multiplicity", "OneToMany");
                }
                else {
                    associationType.put("class", entityType.getReturnedClass().getSimpleName());
                    associationType.put("multiplicity", "ManyToMany");
                }
            }
            // Handle unexpected types
            else {
                // Because structures calls this for every mapped property, one property of an
                // unhandled type makes building the structures throw.
                throw new RuntimeException("Unexpected "+className+"#"+propertyPath+" property type: "+propertyType.getName());
            }

            result.put("type", associationType);
        }

        return result;
    }
}
