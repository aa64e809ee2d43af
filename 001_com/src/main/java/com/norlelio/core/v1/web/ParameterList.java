package com.norlelio.core.v1.web;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Built from a List, it holds only Strings, ParameterLists and ParameterMaps, with nested Lists
 * and Maps converted recursively. The no-arg constructor and the inherited add methods do no such
 * checking.
 */
public class ParameterList extends ArrayList<Object> implements ParameterObject {
    public ParameterList() { }
    
    /**
     * A null element matches no instanceof test, so it throws ClassCastException with the message
     * ending in "null".
     */
    public ParameterList(List list) {
        // Iterate over all the supplied items during construction.
        for (Object object : list) {
            if (object instanceof List) {
                // Create a ParameterList for all List items.
                add(new ParameterList((List)object));
            }
            else if (object instanceof Map) {
                // Create a ParameterMap for all Map items.
                add(new ParameterMap((Map)object));
            }
            else if (object instanceof String) {
                // Store String items directly.
                add(object);
            }
            else {
                // Anything besides String, List, or Map items results in an exception.
                throw new ClassCastException("ParameterList objects can only contain List, Map, and String items: "+object);
            }
        }
    }
    
    /**
     * This method returns a List<String> instance from the specified index.
     * If the item isn't a ParameterList instance or has a non-String element
     * then a ClassCastException will be thrown.  If the item is null then an
     * empty List<String> instance will be returned.
     */
    public List<String> getList(int index) {
        // Returns a new list; changing it does not affect the stored item.
        List<String> result = new ArrayList<String>();
        // get throws IndexOutOfBoundsException for an index outside 0 to size()-1, so the empty
        // result is only for a stored null.
        Object item = get(index);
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
     * This method returns a Map<String,String> instance from the specified
     * index.  If the item isn't a ParameterMap instance or has a
     * non-String element then a ClassCastException will be thrown.  If the
     * item is null then an empty Map<String,String> instance will be returned.
     */
    public Map<String,String> getMap(int index) {
        // A LinkedHashMap keeps the stored map's iteration order in the copy.
        Map<String,String> result = new LinkedHashMap<String,String>();
        Object item = get(index);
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
     * This method returns the ParameterList instance from the specified index.
     * If the item isn't a ParameterList instance (including when it is null)
     * then a ClassCastException will be thrown.
     */
    public ParameterList getParameterList(int index) {
        // Unlike ParameterMap.getParameterList, a null item throws here instead of returning null.
        Object item = get(index);
        if (item instanceof ParameterList) {
            return (ParameterList)item;
        }
        else {
            throw new ClassCastException("The requested item is not a List: "+item);
        }
    }
    
    /**
     * This method returns the ParameterMap instance from the specified index.
     * If the item isn't a ParameterMap instance (including when it is null)
     * then a ClassCastException will be thrown.
     */
    public ParameterMap getParameterMap(int index) {
        Object item = get(index);
        if (item instanceof ParameterMap) {
            return (ParameterMap)item;
        }
        else {
            throw new ClassCastException("The requested item is not a Map: "+item);
        }
    }
    
    /**
     * This method returns the String instance from the specified index.
     * If the item isn't a String instance then a ClassCastException will
     * be thrown.  If the item is null then a null value will be returned.
     */
    public String getString(int index) {
        String result = null;
        Object item = get(index);
        if (item instanceof String) {
            result = (String)item;
        }
        else if (item != null) {
            throw new ClassCastException("The requested item is not a String: "+item);
        }
        return result;
    }
    
    /**
     * This method returns the last item or null if the ParameterList is empty.
     */
    public Object last(){
        Object result = null;
        if (size() > 0){
            result = get(size() - 1);
        }
        return result;
    }
}
