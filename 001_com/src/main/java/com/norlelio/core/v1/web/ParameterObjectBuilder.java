package com.norlelio.core.v1.web;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns flat request parameter names with bracket syntax into a nested ParameterMap.
 */
public class ParameterObjectBuilder {
    /**
     * Group 1 is the leading name without brackets, and group 2 is the rest. Example:
     * "name[age][].birthday" gives "name" and "[age][].birthday"; that remainder then gives "age"
     * and "[].birthday".
     */
    private static final Pattern NAME_AND_REMAINDER_PATTERN = Pattern.compile("\\[?([^\\[\\]]+)\\]?(.*)");
    
    // Make the constructor private to prevent instantiation.
    private ParameterObjectBuilder() {}
    
    /**
     * This method builds a ParameterMap instance containing the values in the
     * Map<String,String[]> parameters object.  The format of the keys within
     * the parameters Map are used to determine the structure of the resulting 
     * map. An exception is thrown if any malformed keys or nested Lists are
     * encountered.
     * Sample parameter keys:
     * - name
     * - name[nickname]
     * - name[nickname], name[]
     * - name[age][]
     * - name[age][].birthday
     */
    public static ParameterMap build(Map<String,String[]> requestParameters) {
        ParameterMap result = new ParameterMap();
        
        // Loop through each parameter.
        for (Map.Entry<String,String[]> entry : requestParameters.entrySet()) {
            // Count the number of lists in the key.  If there are nested lists
            // an exception is raised.
            if (countMatches(entry.getKey(), "[]") > 1) {
                throw new UnsupportedOperationException("Nested lists are not "
                    + "supported, submitting data as JSON or XML is a better "
                    + "option for complex data structures.");
            }
            
            // Add the map entries to the result.
            addMapEntries(result, entry.getKey(), entry.getKey(), entry.getValue(), 0);
        }
        
        return result;
    }
    
    private static void addMapEntries(ParameterMap map, 
                                      String parameterName,
                                      String parameterNameSegment,
                                      String[] values,
                                      Integer index) {
        Matcher matcher = NAME_AND_REMAINDER_PATTERN.matcher(parameterNameSegment);
        if (matcher.matches()) {
            // This is the segment of the parameter name (not the remainder).
            String name = matcher.group(1);
            // The remainder is used to recurse to the lower levels of this
            // object.
            String remainder = matcher.group(2);
            
            if (remainder.equals("")) {
                // If there is no remainder the value for this key search is
                // saved.
                map.put(name, values[index]);
            } else if (remainder.equals("[]")) {
                // If the remainder is simply a pair of brackets then this is a
                // list value.
                ParameterList list = new ParameterList();
                // A list key keeps every submitted value, in order.
                list.addAll(Arrays.asList(values));
                map.put(name, list);
            } else {
                // If the remainder is both a pair of brackets and a value, than
                // this is a list of objects.
                if (remainder.startsWith("[]")) {
                    // trying to get the list object if there is one.
                    ParameterList list = (ParameterList)map.get(name);
                    if (list == null) {
                        // Create a new list.
                        list = new ParameterList();
                        // Since this is an object node rather than a value
                        // there must be an object in the list for each value.
                        for (int i=0; i<values.length; i++) {
                            list.add(new ParameterMap());
                        }
                        map.put(name, list);
                    }
                    // Add to each of the lists objects.
                    for (int i=0; i<values.length; i++) {
                        ParameterMap entry = list.getParameterMap(i);
                        // "[].x" drops three characters to leave "x", and "[][x]" drops two to
                        // leave "[x]"; the pattern accepts both. Map i receives value i.
                        addMapEntries(entry, parameterName, remainder.substring(remainder.startsWith("[].") ? 3 : 2), values, i);
                    }
                    
                    
                } else {
                    // This is an object representation and not a list of
                    // objects.
                    ParameterMap entry = (ParameterMap)map.get(name);
                    if (entry == null) {
                        entry = new ParameterMap();
                        map.put(name, entry);
                    }
                    // The index is passed through, so an object nested inside a list element takes
                    // the same value position.
                    addMapEntries(entry, parameterName, remainder, values, index);
                }
            }
        } else {
            // A segment such as "" or "[]" has no non-bracket character for group 1, so it lands
            // here.
            throw new RuntimeException("Malformed parameter name: "+parameterName);
        }
    }
    
    private static int countMatches(String string, String substring) {
        int count = 0;
        
        // A null or empty string or substring counts as zero matches.
        if (string == null || string.equals("") || substring == null || substring.equals("")) { return count; }
        
        int i=0;
        while((i = string.indexOf(substring, i)) != -1) {
            count++;
            i = i + substring.length();
        }
        
        return count;
    }
}
