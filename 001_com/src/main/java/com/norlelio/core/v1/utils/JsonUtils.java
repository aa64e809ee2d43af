package com.norlelio.core.v1.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * JSON helpers over json-simple.
 */
public class JsonUtils {
    private static final ContainerFactory ORDERED_CONTAINERS = new ContainerFactory() {
        @Override
        public Map createObjectContainer() {
            return new LinkedHashMap();
        }

        @Override
        public List creatArrayContainer() {
            return new ArrayList();
        }
    };

    /**
     * Parses a JSON object, keeping the order of its members (nested objects
     * are LinkedHashMaps, arrays ArrayLists).
     * @param json the JSON text of an object
     * @return the object
     * @throws ParseException if the text is not valid JSON
     */
    public static LinkedHashMap<String,Object> parse(String json) throws ParseException {
        return (LinkedHashMap<String,Object>) new JSONParser().parse(json, ORDERED_CONTAINERS);
    }

    /**
     * Writes maps, lists, strings, numbers, booleans and null as JSON.
     * @param value the value
     * @return the JSON text
     */
    public static String toJsonString(Object value) {
        return JSONValue.toJSONString(value);
    }
}
