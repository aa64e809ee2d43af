package com.norlelio.core.v1.web;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Built from a Map, its keys are always Strings and its values are Strings, ParameterLists or
 * ParameterMaps. LinkedHashMap keeps the source's iteration order.
 */
public class ParameterMap extends LinkedHashMap<String,Object> implements ParameterObject {
    public ParameterMap() { }
    
    /**
     * The first non-String key or unsupported value aborts construction. A null key or value
     * counts as unsupported, because it matches no instanceof test.
     */
    public ParameterMap(Map map) {
        // Iterate over all the supplied items during construction.
        for (Map.Entry entry : (Set<Map.Entry>)map.entrySet()) {
            if (entry.getKey() instanceof String) {
                if (entry.getValue() instanceof List) {
                    // Store all List items wrapped in a ParameterList.
                    put((String)entry.getKey(), new ParameterList((List)entry.getValue()));
                }
                else if (entry.getValue() instanceof Map) {
                    // Store all Map items wrapped in a ParameterMap.
                    put((String)entry.getKey(), new ParameterMap((Map)entry.getValue()));
                }
                else if (entry.getValue() instanceof String) {
                    // Store all String items directly.
                    put((String)entry.getKey(), entry.getValue());
                }
                else {
                    // Anything besides String, List, or Map values results in an exception.
                    throw new ClassCastException("ParameterMap values can only be Lists, Maps, and Strings: "+entry.getValue());
                }
            }
            else {
                // Any non-String keys throw an exception.
                throw new ClassCastException("ParameterMap keys can only be Strings: "+entry.getKey());
            }
        }
    }
    
    /**
     * This method returns a List<String> instance from the specified key.
     * If the value isn't a ParameterList instance or has a non-String element
     * then a ClassCastException will be thrown.  If the value is null then an
     * empty List<String> instance will be returned.
     */
    public List<String> getList(String key) {
        List<String> result = new ArrayList<String>();
        // A missing key and a key mapped to null both give an empty list.
        Object item = get(key);
        if (item instanceof ParameterList) {
            for (Object object : (ParameterList)item) {
                if (object instanceof String) {
                    result.add((String)object);
                }
                else {
                    throw new ClassCastException("The requested List item contains an object that is not a String: "+object);
                }
            }
        }
        else if (item != null) {
            throw new ClassCastException("The requested item is not a List: "+item);
        }
        return result;
    }
    
    /**
     * This method returns a Map<String,String> instance from the specified key.
     * If the value isn't a ParameterMap instance or has a non-String element
     * then a ClassCastException will be thrown.  If the value is null then an
     * empty Map<String,String> instance will be returned.
     */
    public Map<String,String> getMap(String key) {
        // Returns a new map in the nested map's order; changing it does not affect the stored
        // value.
        Map<String,String> result = new LinkedHashMap<String,String>();
        Object item = get(key);
        if (item instanceof ParameterMap) {
            for (Map.Entry<String,Object> entry : ((ParameterMap)item).entrySet()) {
                if (entry.getValue() instanceof String) {
                    result.put(entry.getKey(), (String)entry.getValue());
                }
                else {
                    throw new ClassCastException("The requested Map item contains an object that is not a String: "+entry.getValue());
                }
            }
        }
        else if (item != null) {
            throw new ClassCastException("The requested item is not a Map: "+item);
        }
        return result;
    }
    
    /**
     * This method returns the ParameterList instance from the specified key.
     * If the value isn't a ParameterList instance then a ClassCastException
     * will be thrown.  If the value is null then a null value will be returned.
     */
    public ParameterList getParameterList(String key) {
        // Lenient on null, unlike ParameterList.getParameterList, which throws.
        ParameterList result = null;
        Object item = get(key);
        if (item instanceof ParameterList) {
            result = (ParameterList)item;
        }
        else if (item != null) {
            throw new ClassCastException("The requested item is not a List: "+item);
        }
        return result;
    }
    
    /**
     * This method returns the ParameterMap instance from the specified key.
     * If the value isn't a ParameterMap instance then a ClassCastException
     * will be thrown.  If the value is null then a null value will be returned.
     */
    public ParameterMap getParameterMap(String key) {
        ParameterMap result = null;
        Object item = get(key);
        if (item instanceof ParameterMap) {
            result = (ParameterMap)item;
        }
        else if (item != null) {
            throw new ClassCastException("The requested item is not a Map: "+item);
        }
        return result;
    }
    
    /**
     * This method returns the String instance from the specified key.
     * If the value isn't a String instance then a ClassCastException will
     * be thrown.  If the value is null then a null value will be returned.
     */
    public String getString(String key) {
        String result = null;
        Object item = get(key);
        if (item instanceof String) {
            result = (String)item;
        }
        else if (item != null) {
            throw new ClassCastException("The requested item is not a String: "+item);
        }
        return result;
    }
}
