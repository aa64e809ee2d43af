/*
 * Collects label/value items into named groups for one source and renders them as an XML document
 * or string, or as a map or JSON string. Items come in through addBindingDefinition, and both
 * output forms read the same grouping map. Groups and the items within each group are held in
 * TreeMaps. Output is therefore sorted by group name and then by item label, whatever order items
 * were added in.
 */
package com.norlelio.task;

import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.utils.XmlUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SourceBindingDefinitions {
    private Map<String,Map<String,String>> groupings;
    private String sourceGroup;
    private String sourceName;
   
    public SourceBindingDefinitions(String sourceName, String sourceGroup) {
        // Sorted keys make the XML and JSON output order deterministic.
        this.groupings = new TreeMap<String,Map<String,String>>();
        this.sourceName = sourceName;
        this.sourceGroup = sourceGroup;
    }
    
    /**
     * A group's map is created on first use, and a repeated label replaces the earlier value. For
     * example, adding (b,x,1), then (a,y,2), then (b,x,3) gives {a:{y:2}, b:{x:3}}.
     */
    public void addBindingDefinition(String sourceGroup, String itemName, String itemValue) {
        Map<String,String> group = this.groupings.get(sourceGroup);
        if (group == null) {
            group = new TreeMap<String,String>();
            this.groupings.put(sourceGroup,group);
        }
        group.put(itemName, itemValue);
    }

    /**
     * Returns the live map, so a caller's changes affect later output.
     */
    public Map<String, Map<String, String>> getGroupings() {
        return this.groupings;
    }
    
    public String getSourceGroup() {
        return this.sourceGroup;
    }
    
    public String getSourceName() {
        return this.sourceName;
    }
    
    public boolean hasSourceGroup() {
        return StringUtils.isNotBlank(getSourceGroup());
    }
    
    public Document toXmlDocument() {
        Document document = XmlUtils.newDocument();
        
        Element taskAssetsElement = document.createElement("taskAssets");
        taskAssetsElement.setAttribute("source", getSourceName());
        // Omitted when the group is null, empty or whitespace only.
        if (hasSourceGroup()) {
            taskAssetsElement.setAttribute("sourceGroup", getSourceGroup());
        }
        taskAssetsElement.setAttribute("version", "1.0");
        document.appendChild(taskAssetsElement);
        
        for (Map.Entry<String,Map<String,String>> groupEntry: this.getGroupings().entrySet()) {
            Element group = document.createElement("group");
            group.setAttribute("name", groupEntry.getKey());

            for (Map.Entry<String,String> itemEntry: groupEntry.getValue().entrySet()) {
                // Null values are skipped, but the group element is still appended even if it ends
                // up with no items.
                if (itemEntry.getValue() != null) {
                    Element item = document.createElement("item");
                    item.setAttribute("label", itemEntry.getKey());
                    item.setAttribute("value", itemEntry.getValue());
                    group.appendChild(item);
                }
            }
            taskAssetsElement.appendChild(group);
        }
        
        return document;
    }

    public String toXmlString() {
        return XmlUtils.toString(this.toXmlDocument());
    }
    
    public Map<String,Object> toJsonObject() {
        // The insertion-ordered map keeps the sorted group order. Each group's map is put in as
        // is, so null values stay in the JSON form.
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        this.getGroupings().entrySet().stream().forEach((bindingGroup) -> {
            results.put(bindingGroup.getKey(), bindingGroup.getValue());
        });
        return results;
    }
    
    public String toJsonString() {
        return JsonUtils.toJsonString(this.toJsonObject());
    }
}
