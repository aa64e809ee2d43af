package com.norlelio.task;

import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.task.api.RestApiResponse;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.Trigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jruby.RubyArray;
import org.jruby.RubyClass;
import org.jruby.RubyHash;
import org.jruby.RubyObject;
import org.jruby.embed.ScriptingContainer;

/**
 * A SourceConsumer wraps a Ruby Adapter and provides access to data and
 * behavior implemented by the Source.
 */
public class SourceConsumer {
    private final static Logger logger = LogManager.getLogger(SourceConsumer.class);
    private RubyObject delegate;
    private ScriptingContainer container;
    private String sourceName;

    public SourceConsumer(String sourceName, ScriptingContainer container, RubyObject delegate) {
        this.container = container;
        this.delegate = delegate;
        this.sourceName = sourceName;
    }
    
    public String getSourceName() {
        return sourceName;
    }
    
    RubyObject getDelegate() {
        return this.delegate;
    }
    
    /**
     * Reads the class-level configurable_properties list. Each hash supplies name, description,
     * type, required and default.
     */
    public List<ConfigurableProperty> getConfigurableProperties() {
        List<ConfigurableProperty> results = new ArrayList<ConfigurableProperty>();
        
        // Retrieve the class from the delegate and then call the class method
        RubyClass delegateClass = this.delegate.getType();
        
        // Retrieve the static configurable properties which are used to
        // provide details about what values need to be configured for use by
        // the Source.
        List<RubyHash> details = (List<RubyHash>)container.callMethod(delegateClass, "configurable_properties", List.class);
        for (RubyHash hash: details) {
            // A missing key gives null, and each present value must be a String or the cast fails.
            ConfigurableProperty configurableProperty = new ConfigurableProperty((String)hash.get("name"));
            configurableProperty.setDescription((String)hash.get("description"));
            // Only the type "encrypted" marks the property sensitive. Only the exact string "true"
            // marks it required, so a missing value means not required.
            configurableProperty.setIsSensitive(StringUtils.equals("encrypted", (String) hash.get("type")));
            configurableProperty.setIsRequired(StringUtils.equals("true", (String) hash.get("required")));
            configurableProperty.setValue((String)hash.get("default"));
            results.add(configurableProperty);
        }
        return results;
    }
    
    public SourceBindingDefinitions getSourceBindingDefinitions(Tree tree) {
        // The tree's guid becomes the source group of the result.
        SourceBindingDefinitions result = new SourceBindingDefinitions(this.sourceName, tree.getGuid());
        
        // The order must match the Ruby method's parameters: item type, item id, event.
        Object[] arguments = {tree.getPlatformItemType(),
            tree.getPlatformItemId(),
            tree.getEvent()};
        
        // Retrieve the binding definition elements from the Ruby method that
        // should return a set of grouped data.  Each group is a set of
        // elements where each of the values is interpreted as a java String
        // object.
        RubyHash definitions = container.callMethod(delegate, "retrieve_linked_binding_definition", arguments, RubyHash.class);
        for (Object group: definitions.keySet()) {
            // Every group value must itself be a hash, or the cast fails.
            RubyHash itemHash = (RubyHash) definitions.get(group);
            for (Object itemKey: itemHash.keySet()) {
                Object item = itemHash.get(itemKey);
                // A nil item becomes an empty string rather than null, so every item still appears
                // in the XML, which drops only null values.
                String value = item == null ? "" : item.toString();
                result.addBindingDefinition(group.toString(), itemKey.toString(), value);
            }
        }
        return result;
    }
    
    
    /**
     * Does the same conversion as the Tree overload, but passes the group name straight to
     * retrieve_binding_definition.
     */
    public SourceBindingDefinitions getSourceBindingDefinitions(String sourceGroup) {
        SourceBindingDefinitions result = new SourceBindingDefinitions(this.sourceName, sourceGroup);
        
        // Retrieve the binding definition elements from the Ruby method that
        // should return a set of grouped data.  Each group is a set of
        // elements where each of the values is interpreted as a java String
        // object.
        RubyHash definitions = container.callMethod(delegate, "retrieve_binding_definition", sourceGroup, RubyHash.class);
        for (Object group: definitions.keySet()) {
            RubyHash itemHash = (RubyHash) definitions.get(group);
            for (Object itemKey: itemHash.keySet()) {
                Object item = itemHash.get(itemKey);
                String value = item == null ? "" : item.toString();
                result.addBindingDefinition(group.toString(), itemKey.toString(), value);
            }
        }
        return result;
    }
    
    public List<SourceDetail> getSourceDetails(String sourceGroup, String sourceId) {
        List<SourceDetail> results = new ArrayList<SourceDetail>();
        // Each hash gives name, value and link. A missing link becomes null, which
        // SourceDetail.hasLink treats as no link.
        List<RubyHash> details = (List<RubyHash>)container.callMethod(delegate, "retrieve_source_details", new Object[]{sourceGroup, sourceId}, List.class);
        for (RubyHash hash: details) {
            String name = (String)hash.get("name");
            String value = (String)hash.get("value");
            String link = (String)hash.get("link");
            results.add(new SourceDetail(name, value, link));
        }
        return results;
    }
    
    public String getSourceId(String sourceGroup, String recordId) {
        String result = container.callMethod(delegate, "retrieve_source_id", new Object[]{sourceGroup, recordId}, String.class);
        return result;
    }

    public String getSourceDataLabel() {
        // Retrieve the class from the delegate and then call the class method
        RubyClass delegateClass = this.delegate.getType();
        // This class method is optional. The result is null when the Source class does not define
        // it, and the check is made on the class, not the instance.
        String result = delegateClass.respondsTo("source_data_label") ?
            container.callMethod(delegateClass, "source_data_label", String.class) : null;
        return result;
    }

    public String getSourceDataDescription() {
        // Retrieve the class from the delegate and then call the class method
        RubyClass delegateClass = this.delegate.getType();
        String result = delegateClass.respondsTo("source_data_description") ?
            container.callMethod(delegateClass, "source_data_description", String.class) : null;
        return result;
    }

    public Map<String, String> runTreeHandler(String postData, HttpServletRequest request) {
        // The returned RubyHash is used directly as the Map result.
        return container.callMethod(delegate, "run_tree_handler", new Object[]{postData,request}, RubyHash.class);
    }

    public Map<String, String> updateDeferredTaskHandler(String postData, HttpServletRequest request) {
        return container.callMethod(delegate, "update_deferred_task_handler", new Object[]{postData,request}, RubyHash.class);
    }

    public Map<String, String> completeDeferredTaskHandler(String postData, HttpServletRequest request) {
        return container.callMethod(delegate, "complete_deferred_task_handler", new Object[]{postData,request}, RubyHash.class);
    }

    /**
     * If the given Source class contains a method name <code>run_tree_response</code>
     * then the method will be executed to obtain the HTTP Post response values.
     * 
     * @return true if a <code>run_tree_response</code> method is found
     */
    public boolean hasRunTreeResponse() {
        // The check is made on the delegate instance, unlike the label and description checks,
        // which look at the class.
        return delegate.respondsTo("run_tree_response");
    }

    /**
     * If the given Source class contains a method name <code>update_deferred_task_response</code>
     * then the method will be executed to obtain the HTTP Post response values.
     * 
     * @return true if a <code>update_deferred_task_response</code> method is found
     */
    public boolean hasUpdateDeferredTaskResponse() {
        return delegate.respondsTo("update_deferred_task_response");
    }

    /**
     * If the given Source class contains a method name <code>complete_deferred_task_response</code>
     * then the method will be executed to obtain the HTTP Post response values.
     * 
     * @return true if a <code>complete_deferred_task_response</code> method is found
     */
    public boolean hasCompleteDeferredTaskResponse() {
        return delegate.respondsTo("complete_deferred_task_response");
    }

    public RestApiResponse getRunTreeResponse(Execution execution) {
        return getPostResponse("run_tree_response", new Object[] {execution});
    }

    public RestApiResponse getUpdateDeferredTaskResponse(Task task, Trigger trigger) {
        return getPostResponse("update_deferred_task_response", new Object[] {task, trigger});
    }

    public RestApiResponse getCompleteDeferredTaskResponse(Task task, Trigger trigger) {
        return getPostResponse("complete_deferred_task_response", new Object[] {task, trigger});
    }

    /**
     * callType is the Ruby method name called with params. The response hash is read for body,
     * content_type and headers.
     */
    public RestApiResponse getPostResponse(String callType, Object[] params) {
        RubyHash responseHash = container.callMethod(delegate, callType, params, RubyHash.class);
        String body = (String)responseHash.get("body");
        String contentType = (String)responseHash.get("content_type");
        Map<String,String> headers = (Map<String,String>)responseHash.get("headers");
        // A missing headers entry becomes an empty map, so the response never carries null
        // headers. Body and content type may still be null.
        if (headers == null) {
            headers = new HashMap<String,String>();
        }
        return new RestApiResponse(body, contentType, headers);
    }

    public List<String> getSourceGroups() {
        List<String> result;
        // Optional method; an empty list is returned when the Source does not implement it.
        if (delegate.respondsTo("get_source_groups")) {
            result = (List<String>)container.callMethod(delegate, "get_source_groups", RubyArray.class);
        } else {
            result = new ArrayList<String>();
        }
        return result;
    }

    public List<String> getTreeNames() {
        List<String> result;
        // Optional method; an empty list is returned when the Source does not implement it.
        if (delegate.respondsTo("get_tree_names")) {
            result = (List<String>)container.callMethod(delegate, "get_tree_names", RubyArray.class);
        } else {
            result = new ArrayList<String>();
        }
        return result;
    }
    
    public void validateConfiguration() throws ConfigurationValidationException {
        // A blank or nil message means the configuration is valid. The catch also wraps the
        // exception thrown inside the try, so every failure, including Ruby errors, reaches the
        // caller as ConfigurationValidationException.
        try {
            String message = container.callMethod(delegate, "validate", String.class);
            if (StringUtils.isNotBlank(message)) {
                throw new ConfigurationValidationException(message);
            }
        } catch (Exception e) {
            throw new ConfigurationValidationException(e.getMessage(), e);
        }
    }
    
    /*---------------------------------------------------------------------------------------------
     * HELPER CLASSES
     *-------------------------------------------------------------------------------------------*/
    public static class ConfigurationValidationException extends Exception {
        public ConfigurationValidationException(String message) {
            super(message);
        }
        public ConfigurationValidationException(String message, Exception e) {
            super(message, e);
        }
    }
}
