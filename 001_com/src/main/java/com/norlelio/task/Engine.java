package com.norlelio.task;

import com.google.common.base.Objects;
import com.norlelio.authentication.kineticcore.KineticCoreIdentityStore;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.logging.LoggingUtils;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.Trigger;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.internal.util.SerializationHelper;
import org.jruby.RubyArray;
import org.jruby.RubyClass;
import org.jruby.RubyHash;
import org.jruby.RubyObject;
import org.jruby.RubySymbol;
import org.jruby.embed.LocalContextScope;
import org.jruby.embed.ScriptingContainer;
import org.jruby.javasupport.JavaEmbedUtils;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Java facade over a JRuby ScriptingContainer that loads kinetic_task.rb and owns one
 * KineticTask::Engine instance (the poller). Every engine operation is forwarded to that instance
 * through the container.
 */
public class Engine {

    static {
        // Turn on the JRuby Java trace rewriting
        System.setProperty("jruby.rewrite.java.trace", "true");
    }

    private static final Logger logger = LogManager.getLogger(Engine.class);
    private static final HashMap<String,String> COMPONENT_CONTEXT = new HashMap<String, String>(){{
        put("Component", Engine.class.getSimpleName());
    }};

    private ScriptingContainer container = null;
    private Object poller;
    private String buildDate = null;
    private String version = null;
    private String hostInfo = null;
    private String applicationDirectory = null;
    private String workingDirectory = null;
    private String loadPath = null;
    private List<String> consumerNames = null;
    private List<String> consumersAllowingMultipleSources = null;
    //jruby classes cache per consumer
    private Map<String,RubyClass> registeredSourceConsumers = null;
    private Map<String,String> properties;
    private Map<String,Category> integratedCategoriesMap;
    private Map<String,TaskHandler> integratedTaskHandlersMap;

    /**
     * Builds a Kinetic Task engine delegate.
     * @param properties
     * @param dataDirectory
     * @param webappDirectory
     * @param encrypter
     * @param adapter
     */
    public Engine(Map<String,String> properties, String dataDirectory, String webappDirectory, StringEncrypter encrypter, TaskAdapter adapter) {
        this(properties, dataDirectory, webappDirectory, encrypter, adapter, null);
    }

    public Engine(
        Map<String,String> properties,
        String dataDirectory,
        String webappDirectory,
        StringEncrypter encrypter,
        TaskAdapter adapter,
        Map<String,Object> identityStoreConfig
    ) {
        // Initialize the KineticTask logger
        LoggerFactory.getLogger("com.norlelio.rb.KineticTask");
        
        this.properties = properties;

        try {
            // Get the location of the ArsModels library resource in this jar.
            URL modelsResource = Engine.class.getClassLoader().getResource("lib/ars_models.rb");

            if (modelsResource == null) {
                throw new RuntimeException("Unable to identify the location of the ArsModels library.");
            }

            // Get the location of the KineticTask resource in this jar.
            URL resource = Engine.class.getClassLoader().getResource("lib/kinetic_task.rb");
            if (resource == null) {
                throw new RuntimeException("Unable to identify the location of the Kinetic Task engine library.");
            }

            // Format the paths for JRuby and load kinetic task.
            // NOTE: the resource path is URL escaped, so it has to be decoded.
            List<String> loadPaths = new ArrayList<String>();
            String jarPath;
            try {
                String resourcePath = java.net.URLDecoder.decode(resource.getPath(), "UTF-8");
                // Keeps the directory that holds the script. For example,
                // "file:/app.jar!/lib/kinetic_task.rb" becomes "file:/app.jar!/lib". That
                // directory is used both as a load path and as the prefix of the require below.
                jarPath = resourcePath.substring(0, resourcePath.lastIndexOf("/kinetic_task.rb"));
                loadPaths.add(jarPath);
                String modelsResourcePath = java.net.URLDecoder.decode(modelsResource.getPath(), "UTF-8");
                String arsModelsJarPath = modelsResourcePath.substring(0, modelsResourcePath.lastIndexOf("/ars_models.rb"));
                loadPaths.add(arsModelsJarPath);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("UTF-8 encoding is not supported.", e);
            }

            // Load the Kinetic Task gem using a single threaded scope.
            logger.info("Loading the Kinetic Task Engine");
            // A SINGLETHREAD scope keeps one runtime and one variable map for the container, so
            // @adapter and @config set below are seen by every later call on it.
            container = new ScriptingContainer(LocalContextScope.SINGLETHREAD);
            container.setLoadPaths(loadPaths);
            container.runScriptlet("require '"+jarPath+"/kinetic_task'");

            // Build and prepare the Kinetic Task Engine
            RubyHash config = buildConfiguration(
                properties,
                dataDirectory,
                webappDirectory,
                encrypter.getEncryptionKeysString(),
                identityStoreConfig
            );
            // Both variables must be in the container before the next scriptlet runs, because that
            // scriptlet refers to @config and @adapter by name.
            container.put("@adapter", adapter);
            container.put("@config",  config);
            
            // The static template is copied before app.instanceId is added, so the shared
            // COMPONENT_CONTEXT is never changed. The same copy-and-push pattern repeats before
            // each call into the poller.
            Map<String, String> componentContext = new HashMap<>(COMPONENT_CONTEXT);
            String appInstanceId = MDC.get("app.instanceId");
            // Falls back to a fixed marker when the calling thread has no instance id in its MDC.
            appInstanceId = appInstanceId == null ? "UNKNOWN_INSTANCE_ID" : appInstanceId;
            componentContext.put("app.instanceId", appInstanceId);
            LoggingUtils.setContext(componentContext);
            try {
                // Create the engine (poller) instance
                poller = container.runScriptlet("KineticTask::Engine.new(@config, @adapter)");
            } finally {
                // Popped in finally so that a failing engine construction does not leave this
                // component's context pushed on the logging context.
                LoggingUtils.popContext();
            }
            
            // Setup the integrated categories and tasks map
            buildIntegratedCategoriesAndTasks();

            logger.info("Loaded the Kinetic Task Engine");
        } catch (Exception e) {
            // Every failure during loading is rethrown wrapped in this one exception, including
            // the missing-resource errors above and a non-integer Sleep Delay or Max Threads from
            // buildConfiguration.
            throw new RuntimeException("There was an error loading the Kinetic Task Engine", e);
        }
    }

    /**
     * This and the other info getters ask the runtime once and cache the answer. There is no
     * synchronization, so concurrent first calls may each evaluate the scriptlet, with equal
     * results.
     */
    public String getBuildDate() {
        if (buildDate == null) {
            buildDate = container.runScriptlet("KineticTask::BUILD_DATE").toString();
        }
        return buildDate;
    }

    public Object getPoller() {
        return poller;
    }

    public String getStatus() {
        return container.callMethod(poller, "status", String.class);
    }
    
    public ScriptingContainer getScriptingContainer() {
        return container;
    }

    public String getStatusMessage() {
        return container.callMethod(poller, "status_message", String.class);
    }

    public String getVersion() {
        if (version == null) {
            version = container.runScriptlet("KineticTask::VERSION").toString();
        }
        return version;
    }

    public String getHostInfo() {
        if (hostInfo == null) {
            hostInfo = container.runScriptlet("KineticTask::Info::host_info").toString();
        }
        return hostInfo;
    }

    public String getApplicationDirectory() {
        if (applicationDirectory == null) {
            applicationDirectory = container.runScriptlet("KineticTask::Info::application_directory").toString();
        }
        return applicationDirectory;
    }

    public String getWorkingDirectory() {
        if (workingDirectory == null) {
            workingDirectory = container.runScriptlet("KineticTask::Info::current_working_directory").toString();
        }
        return workingDirectory;
    }

    public String getLoadPath() {
        if (loadPath == null) {
            loadPath = container.runScriptlet("KineticTask::Info::load_path").toString();
        }
        return loadPath;
    }

    public AwaitedRunCache getAwaitedRunCache() {
        return container.callMethod(poller, "awaited_runs", AwaitedRunCache.class);
    }

    public void offer(Trigger trigger) {
        container.callMethod(poller, "offer", new Object[]{
            trigger
        });
    }

    public void poll() {
        Map<String, String> componentContext = new HashMap<>(COMPONENT_CONTEXT);
        String appInstanceId = MDC.get("app.instanceId");
        appInstanceId = appInstanceId == null ? "UNKNOWN_INSTANCE_ID" : appInstanceId;
        componentContext.put("app.instanceId", appInstanceId);
        LoggingUtils.setContext(componentContext);
        try {
            //change the poller options iterations to 1 and sleep delay to nil so a single run
            //is performed without sleeping
            Map<Object,Object> configuration = container.callMethod(poller, "options", Map.class);
            RubySymbol iterationsKey = container.getProvider().getRuntime().newSymbol("iterations");
            RubySymbol sleepKey = container.getProvider().getRuntime().newSymbol("sleep");
            Object iterationsValue = configuration.get(iterationsKey);
            Object sleepValue = configuration.get(sleepKey);
            configuration.put(iterationsKey, 1);
            configuration.put(sleepKey, null);
            container.callMethod(poller, "run");
            //reset them to their original values
            configuration.put(iterationsKey, iterationsValue);
            configuration.put(sleepKey, sleepValue);   
        } finally {
            LoggingUtils.popContext();
        }
    }

    /**
     * Try to start the Kinetic Task engine polling submitted triggers in an
     * asynchronous thread.  Will not start if the sleep delay is 0.  
     * @return 
     */
    public String start() {
        String status = "Not Runnable";
        int delay = 0;
        try {
            // A missing property reaches Integer.valueOf as null, which also throws
            // NumberFormatException, so both a missing and a non-integer delay become
            // IllegalArgumentException.
            delay = Integer.valueOf(properties.get("Sleep Delay"));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unable to parse Kinetic Task Engine sleep delay.  The Kinetic Task Engine sleep delay must be an integer.", e);
        }
        // A zero or negative delay never reaches the poller, and "Not Runnable" is returned.
        if (delay > 0) {
            logger.info("Starting the Kinetic Task Engine...");
            Map<String, String> componentContext = new HashMap<>(COMPONENT_CONTEXT);
            String appInstanceId = MDC.get("app.instanceId");
            appInstanceId = appInstanceId == null ? "UNKNOWN_INSTANCE_ID" : appInstanceId;
            componentContext.put("app.instanceId", appInstanceId);
            LoggingUtils.setContext(componentContext);
            try {
                status = container.callMethod(poller, "start", String.class);
            } finally {
                LoggingUtils.popContext();
            }
        }
        return status;
    }
    
    /**
     * Stops the Kinetic Task engine from polling, logs a message and returns the
     * engine status.  Defaults to synchronous.  
     * @return 
     */
    public String stop() {
        return stop(false);
    }
    
    /**
     * Stops the Kinetic Task engine from polling, logs a message and returns the
     * engine status.  Does nothing unless the engine is starting or running.
     * @param asynchronous Whether the engine should be stopped asynchronously.
     * @return 
     */
    public String stop(boolean asynchronous) {
        String status = container.callMethod(poller, "status", String.class);
        // Any other status is returned unchanged without calling the poller.
        if (status.equals("Starting") || status.equals("Running")) {
            if (asynchronous) {
                logger.info("Stopping the Kinetic Task Engine asynchronously...");
            } else {
                logger.info("Stopping the Kinetic Task Engine synchronously...");
            }
            Map<String, String> componentContext = new HashMap<>(COMPONENT_CONTEXT);
            String appInstanceId = MDC.get("app.instanceId");
            appInstanceId = appInstanceId == null ? "UNKNOWN_INSTANCE_ID" : appInstanceId;
            componentContext.put("app.instanceId", appInstanceId);
            LoggingUtils.setContext(componentContext);
            try {
                // The Java boolean is converted to a Ruby true or false before it is passed to
                // stop.
                status = container.callMethod(poller, "stop", JavaEmbedUtils.javaToRuby(
                    container.getProvider().getRuntime(),asynchronous
                ), String.class);
            } finally {
                LoggingUtils.popContext();
            }
        }
        return status;
    }

    /**
     * Logs a message, stops the Kinetic Task engine synchronously, and then
     * terminates the jruby container.
     */
    public void teardown() {
        logger.info("Stopping the Kinetic Task Engine...");
        Map<String, String> componentContext = new HashMap<>(COMPONENT_CONTEXT);
        String appInstanceId = MDC.get("app.instanceId");
        appInstanceId = appInstanceId == null ? "UNKNOWN_INSTANCE_ID" : appInstanceId;
        componentContext.put("app.instanceId", appInstanceId);
        LoggingUtils.setContext(componentContext);
        try {
            // Unlike stop(), this calls stop synchronously whatever the current status is. After
            // terminate the container, and so every other method of this class, can no longer be
            // used.
            container.callMethod(poller, "stop", JavaEmbedUtils.javaToRuby(
                container.getProvider().getRuntime(),false
            ), String.class);
        } finally {
            LoggingUtils.popContext();
        }
        // Terminate the JRuby container.
        container.terminate();
    }

    /**
     * Takes a source and its properties and provides a built source consumer
     * that can be utilized by the engine and adapter.
     * @param source
     * @param properties
     * @return the built source consumer
     */
    public SourceConsumer buildSourceConsumer(SourceRoot source, Map<String,String> properties) {
        SourceConsumer result = null;
        // prepare may return nil, in which case null is returned instead of a SourceConsumer.
        RubyClass consumerBaseClass = (RubyClass)container.runScriptlet("KineticTask::Consumer::Base");
        RubyObject consumerDelegate = (RubyObject)container.callMethod(consumerBaseClass,  "prepare", new Object[]{
            source,
            properties
        });
        if (consumerDelegate != null) {
            result = new SourceConsumer(source.getName(), container, consumerDelegate);
        }
        return result;
    }

    /**
     * Takes a source and its properties and provides a built source consumer
     * that can be utilized by the engine and adapter.
     * This differs from 'buildSourceConsumer' in that it additionally configures
     * the engine with the built consumer.
     * @param source
     * @param properties
     * @return the built source consumer
     */
    public SourceConsumer configureSourceConsumer(SourceRoot source, Map<String,String> properties) {
        SourceConsumer consumer = buildSourceConsumer(source, properties);
        container.callMethod(poller, "configure_consumer", new Object[]{
            source,
            consumer.getDelegate()
        });
        return consumer;
    }

    /**
     * Takes a source and removes it from the engine.
     * @param source
     */
    public void removeSourceConsumer(SourceRoot source) {
        container.callMethod(poller, "remove_consumer", new Object[]{
            source
        });
    }

    /**
     * Returns a list of all registered source consumers that handle multiple
     * sources.
     * @return 
     */
    public List<String> getConsumersAllowingMultipleSources() {
        // Built once and cached. Registered names whose class is null are skipped, and the result
        // is sorted by name.
        if (consumersAllowingMultipleSources == null) {
            consumersAllowingMultipleSources = new ArrayList<String>();
            Map<String,RubyClass> consumerSourceMap = getRegisteredSourceConsumers();
            Set<Map.Entry<String,RubyClass>> consumerSourceEntries = consumerSourceMap.entrySet();
            for(Map.Entry<String,RubyClass> consumerSourceEntry : consumerSourceEntries) {
                RubyClass consumerRubyClass = consumerSourceEntry.getValue();
                if(consumerRubyClass!=null) {
                    Boolean allowsMultipleSources = container.callMethod(consumerRubyClass, "allows_multiple_sources", Boolean.class);
                    if(allowsMultipleSources) {
                        consumersAllowingMultipleSources.add(consumerSourceEntry.getKey());
                    }
                }
            }
            Collections.sort(consumersAllowingMultipleSources);
        }
        return consumersAllowingMultipleSources;
    }
    
    /**
     * Returns a map of all registered consumer names to jruby source consumer 
     * class objects.
     * @return 
     */
    public Map<String,RubyClass> getRegisteredSourceConsumers() {
        // A TreeMap, so consumer names iterate in sorted order. The map is built once from the
        // consumers registered at the first call, and later registrations are not seen.
        if (registeredSourceConsumers == null) {
            registeredSourceConsumers = new TreeMap<String,RubyClass>();
            RubyClass consumerBaseClass = (RubyClass)container.runScriptlet("KineticTask::Consumer::Base");
            RubyHash registeredConsumers = container.callMethod(consumerBaseClass, "registered", RubyHash.class);
            Set<String> registeredConsumerNames = registeredConsumers.keySet();
            for (String registeredConsumerName : registeredConsumerNames) {
                RubyClass consumerClass = (RubyClass)registeredConsumers.get(registeredConsumerName);
                registeredSourceConsumers.put(registeredConsumerName, consumerClass);
            }
        }
        return registeredSourceConsumers;
    }

    /**
     * Returns a list of Source Roots that the engine supports
     * @return a list of supported Source Roots
     */
    public List<String> getConfigurableSourceRootNames() {
        if (consumerNames == null) {
            consumerNames = new ArrayList<String>();
            consumerNames.addAll(getRegisteredSourceConsumers().keySet());
            Collections.sort(consumerNames);
        }
        return consumerNames;
    }

    /**
     * Retrieves the source consumers configuration properties.
     * @param consumer
     * @return the properties for a source consumer
     */
    public List<ConfigurableProperty> getSourceConsumerConfigurableProperties(String consumer) {
        // Returns null for an unknown consumer name and an empty list for a known consumer with no
        // properties.
        List<ConfigurableProperty> results = null;

        //retrieve the (cached) registered consumers
        Map<String, RubyClass> registeredConsumers = getRegisteredSourceConsumers();

        // Retrieve the properties for the specified Consumer and add them to the
        //   configurable array
        RubyClass consumerClass = registeredConsumers.get(consumer);
        if (consumerClass != null) {
            results = new ArrayList<ConfigurableProperty>();
            List<RubyHash> details = 
                (List<RubyHash>)container.callMethod(consumerClass, "configurable_properties", List.class);
            for (RubyHash hash : details) {
                ConfigurableProperty configurableProperty = 
                    new ConfigurableProperty((String)hash.get("name"));
                configurableProperty.setDescription((String)hash.get("description"));
                // A property is sensitive only when its type is exactly "encrypted", and required
                // only when its required value is the string "true".
                configurableProperty.setIsSensitive(
                    StringUtils.equals("encrypted", (String)hash.get("type")));
                configurableProperty.setIsRequired(
                    StringUtils.equals("true", (String)hash.get("required")));
                // The declared default becomes the property's initial value.
                configurableProperty.setValue((String)hash.get("default"));
                results.add(configurableProperty);
            }
        }

        return results;
    }

    public SourceConsumer getSourceConsumer(SourceRoot source) {
        SourceConsumer result = null;
        RubyObject consumerDelegate = (RubyObject)container.callMethod(poller, "get_consumer", new Object[]{
            source
        });
        // A nil from get_consumer means the engine has no consumer for this source, and null is
        // returned.
        if (consumerDelegate != null) {
            result = new SourceConsumer(source.getName(), container, consumerDelegate);
        }
        return result;
    }

    public String retrieveBindingDefinitions(Tree tree) {
        return getSourceBindingDefinitions(tree).toXmlString();
    }

    public Map<String,Object> retrieveBindingDefinitionsMap(Tree tree) {
        return getSourceBindingDefinitions(tree).toJsonObject();
    }

    public TaskHandler buildSystemTreeReturnHandler(Tree tree) {
        // Cloned through serialization so that editing the XML below never alters the integrated
        // handler held in integratedTaskHandlersMap, which every caller of getIntegratedTask
        // shares.
        TaskHandler result = (TaskHandler)SerializationHelper.clone(this.getIntegratedTask("system_tree_return_v1"));
        
        // Trees of type "Tree" get four fixed return parameters. Any other type gets one parameter
        // per result declared in its own taskDefinition.
        if ("Tree".equals(tree.getType())) {
            //Build the document from the XML
            Document taskDoc = XmlUtils.buildDocument(result.getXml());
            
            //Grab the parameters element
            Node parametersNode = (Node)XmlUtils.query(
                taskDoc,
                "/taskDefinition/parameters",
                XPathConstants.NODE
            );
            
            addParameterElement(parametersNode, "content", "Content", "", null);
            addParameterElement(parametersNode, "content_type", "Content Type", "", "application/json");
            addParameterElement(parametersNode, "headers_json", "Headers (JSON)", "", "{}");
            addParameterElement(parametersNode, "response_code", "Response Code", "", "200");
            
            //Convert the modified document back to String and set it on the handler
            result.setXml(XmlUtils.toString(taskDoc, 4));
        } else {
            //Get the nested results
            Document treeDoc = XmlUtils.buildDocument(tree.getXml());
            NodeList resultNodes = (NodeList)XmlUtils.query(
                treeDoc,
                "/taskTree/taskDefinition/results/result",
                XPathConstants.NODESET
            );

            //Build the document from the XML
            Document taskDoc = XmlUtils.buildDocument(result.getXml());
            
            //Grab the parameters element
            Node parametersNode = (Node)XmlUtils.query(
                taskDoc,
                "/taskDefinition/parameters",
                XPathConstants.NODE
            );

            //Loop over the nested results and add them as a parameter
            for(int i=0; i<resultNodes.getLength(); i++) {
                // Each result's name becomes both the parameter id and its label, and its tooltip
                // is copied over. Every result element therefore needs both a name and a tooltip
                // attribute.
                Node resultNode = resultNodes.item(i);
                Node node = taskDoc.createElement("parameter");
                Attr id = taskDoc.createAttribute("id");
                id.setNodeValue(resultNode.getAttributes().getNamedItem("name").getNodeValue());
                node.getAttributes().setNamedItem(id);
                Attr label = taskDoc.createAttribute("label");
                label.setNodeValue(resultNode.getAttributes().getNamedItem("name").getNodeValue());
                node.getAttributes().setNamedItem(label);
                Attr required = taskDoc.createAttribute("required");
                required.setNodeValue("false");
                node.getAttributes().setNamedItem(required);
                Attr tooltip = taskDoc.createAttribute("tooltip");
                tooltip.setNodeValue(resultNode.getAttributes().getNamedItem("tooltip").getNodeValue());
                node.getAttributes().setNamedItem(tooltip);
                parametersNode.appendChild(node);
            }

            //Convert the modified document back to String and set it on the handler
            result.setXml(XmlUtils.toString(taskDoc, 4));
        }
        return result;
    }

    public Category getIntegratedCategory(String definitionPrefix) {
        return integratedCategoriesMap.get(definitionPrefix);
    }

    public List<Category> getIntegratedCategories() {
        // Returns a new list in insertion order, so changing the list does not change the map. The
        // Category objects themselves are shared.
        return new ArrayList<Category>(integratedCategoriesMap.values());
    }

    public TaskHandler getIntegratedTask(String definitionId) {
        return integratedTaskHandlersMap.get(definitionId);
    }

    public List<TaskHandler> getIntegratedTasks() {
        // A new list in the order the handlers were registered. The TaskHandler objects are the
        // cached ones, not copies.
        return new ArrayList<TaskHandler>(integratedTaskHandlersMap.values());
    }

    public List<TaskHandler> getUpdatedTasks(TaskAdapter adapter) {
        List<TaskHandler> results = new ArrayList<TaskHandler>();
        // The adapter is passed as an argument on each call rather than taken from the @adapter
        // variable set at construction.
        RubyArray updatedTasks = container.callMethod(poller, "get_updated_tasks", adapter, RubyArray.class);
        results.addAll(updatedTasks);
        return results;
    }
    
    public SourceBindingDefinitions getSourceBindingDefinitions(Tree tree) {
        SourceBindingDefinitions taskAssets;
        String sourceName = tree.getSourceRoot().getName();
        // A null or empty source name is replaced by this label, which is used only when the
        // bindings are built without a consumer.
        if (StringUtils.isEmpty(sourceName)) {
            sourceName = "Kinetic Request";
        }
        SourceConsumer consumer = getSourceConsumer(tree.getSourceRoot());
        // The consumer is asked only for trees that are not global routines. When the tree has
        // both a platform item type and an id, the tree itself is passed; otherwise only its
        // source group is passed.
        if (consumer != null && !tree.isGlobalRoutine()) {
            if (tree.getPlatformItemType() != null && tree.getPlatformItemId() != null) {
                taskAssets = consumer.getSourceBindingDefinitions(tree);
            } else {
                taskAssets = consumer.getSourceBindingDefinitions(tree.getSourceGroup());
            }
        } else {
            taskAssets = new SourceBindingDefinitions(sourceName, tree.getSourceGroup());
        }

        // These bindings are added to every tree after whatever the consumer supplied. They are
        // ERB expressions evaluated against the run's @source, @run and @trigger.
        taskAssets.addBindingDefinition("Source Information", "Source Name", "<%=@source['Name']%>");
        taskAssets.addBindingDefinition("Source Information", "Source Group", "<%=@source['Group']%>");
        taskAssets.addBindingDefinition("Source Information", "Source Id", "<%=@source['Id']%>");
        taskAssets.addBindingDefinition("Source Information", "Source Data", "<%=@source['Data']%>");
        taskAssets.addBindingDefinition("System", "Run Id", "<%=@run['Id']%>");
        taskAssets.addBindingDefinition("System", "Trigger Message", "<%=@trigger['Message']%>");

        // Parent run, token and tree input bindings exist only for routines. Each subtree input
        // name becomes a key into @inputs.
        if (tree.isGlobalRoutine() || tree.isLocalRoutine()) 
        {
            taskAssets.addBindingDefinition("System", "Parent Run Id", "<%=@run['Parent Run Id']%>");
            taskAssets.addBindingDefinition("System", "Token", "<%=@run['Token']%>");
            for (String name : tree.buildSubtreeInputNames()) 
            {
                taskAssets.addBindingDefinition("Tree Input", name, "<%=@inputs['"+name+"']%>");
            }
        }

        return taskAssets;
    }
    
    /**
     * A helper method to make it easier to add a parameter to a parameters node.
     * @param parentNode The parameters node to append the new parameter node to.
     * @param id The id of the new parameter.
     * @param label The label of the new parameter.
     * @param tooltip The tooltip of the new parameter.
     * @param defaultValue The default value of the new parameter.
     */
    protected void addParameterElement(Node parentNode, String id, String label, String tooltip, String defaultValue) {
        Document document = parentNode.getOwnerDocument();
        Node node = document.createElement("parameter");
        Attr idAttr = document.createAttribute("id");
        idAttr.setNodeValue(id);
        node.getAttributes().setNamedItem(idAttr);
        Attr labelAttr = document.createAttribute("label");
        labelAttr.setNodeValue(label);
        node.getAttributes().setNamedItem(labelAttr);
        Attr required = document.createAttribute("required");
        required.setNodeValue("false");
        node.getAttributes().setNamedItem(required);
        Attr tooltipAttr = document.createAttribute("tooltip");
        tooltipAttr.setNodeValue(tooltip);
        node.getAttributes().setNamedItem(tooltipAttr);
        // A null default leaves the parameter without text content, while an empty string sets
        // empty text. "content" relies on this to have no default.
        if (defaultValue != null) {
            node.setTextContent(defaultValue);
        }
        parentNode.appendChild(node);
    }

    /**
     * Builds a map of Ruby structures containing all of the necessary
     * configurations for KineticTask::Engine to be initialized appropriately.
     * @param properties
     * @param dataDirectory
     * @param webappDirectory
     * @param encryptionKeys
     * @param identityStoreConfig
     * @return a Ruby object used to configure the Kinetic Task Engine
     */
    private RubyHash buildConfiguration(
        Map<String,String> properties,
        String dataDirectory,
        String webappDirectory,
        String encryptionKeys,
        Map<String,Object> identityStoreConfig
    ) {
        RubyHash pollerConfig = new RubyHash(container.getProvider().getRuntime());
        // These parse failures propagate to the constructor, which wraps them.
        int sleepDelay = Integer.valueOf(properties.get("Sleep Delay"));
        int maxThreads = Integer.valueOf(properties.get("Max Threads"));
        pollerConfig.put("loops", 0);
        pollerConfig.put("sleep_delay", sleepDelay);
        pollerConfig.put("threads", maxThreads);
        pollerConfig.put("trigger_query", properties.get("Trigger Query"));

        RubyHash coreSpaceConfig = new RubyHash(container.getProvider().getRuntime());
        // core_space is filled only when the identity store named in the config is
        // KineticCoreIdentityStore and its properties are present. Otherwise the engine receives
        // an empty hash.
        if (
            identityStoreConfig != null &&
            Objects.equal(identityStoreConfig.get("Identity Store"), KineticCoreIdentityStore.class.getName())
        ) {
            Map<String, String> identityStoreProperties = (Map)identityStoreConfig.get("Identity Store Properties");
            if (identityStoreProperties != null) {
                coreSpaceConfig.put("server", identityStoreProperties.get("Kinetic Core Space Url"));
                coreSpaceConfig.put("username", identityStoreProperties.get("Proxy Username (Space Admin)"));
                coreSpaceConfig.put("password", identityStoreProperties.get("Proxy Password (Space Admin)"));
            }
        }

        RubyHash config = new RubyHash(container.getProvider().getRuntime());
        config.put("data_directory", dataDirectory);
        config.put("webapp_directory", webappDirectory);
        config.put("encryption_key", encryptionKeys);

        config.put("poller", pollerConfig);
        config.put("core_space", coreSpaceConfig);
        
        return config;
    }
    
    /**
     * All integrated handlers go into the single "system" category. Handlers are keyed by
     * definition id, so if two share an id the later one replaces the earlier in the map, but both
     * stay in the category's handler list.
     */
    private void buildIntegratedCategoriesAndTasks() {
        integratedCategoriesMap = new LinkedHashMap<>();
        integratedTaskHandlersMap = new LinkedHashMap<>();
        
        //Create System Controls category and add it to the map
        Category systemControls = new Category();
        systemControls.setName("System Controls");
        systemControls.setDescription("Handlers that are integrated into the Kinetic Task application that assist with process flow, development, testing, and other power usage.");
        systemControls.setTaskHandlers(new ArrayList<TaskHandler>());
        systemControls.setType("Integrated");
        integratedCategoriesMap.put("system", systemControls);
        
        RubyArray integratedHandlers = container.callMethod(poller, "integrated_tasks", RubyArray.class);
        for (int i=0; i<integratedHandlers.getLength(); i++) {
            TaskHandler taskHandler = (TaskHandler)integratedHandlers.get(i);
            integratedTaskHandlersMap.put(taskHandler.getDefinitionId(), taskHandler);
            taskHandler.setCategories(systemControls);
            systemControls.getTaskHandlers().add(taskHandler);
        }
    }
}
