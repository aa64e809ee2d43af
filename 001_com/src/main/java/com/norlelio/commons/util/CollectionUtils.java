package com.norlelio.commons.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Collection helpers.
 */
public class CollectionUtils {

    /**
     * Returns a collector into a LinkedHashMap of the elements by key (in
     * stream order; a later element replaces an earlier one of the same key).
     * @param <T> the element type
     * @param <K> the key type
     * @param keyMapper gives the key of an element
     * @return the collector
     */
    public static <T,K> Collector<T,?,LinkedHashMap<K,T>> toLinkedHashMap(
        Function<? super T,? extends K> keyMapper) {
        return toLinkedHashMap(keyMapper, Function.identity());
    }

    /**
     * Returns a collector into a LinkedHashMap (in stream order; a later
     * element replaces an earlier one of the same key). Unlike
     * Collectors.toMap, values may be null.
     * @param <T> the element type
     * @param <K> the key type
     * @param <U> the value type
     * @param keyMapper gives the key of an element
     * @param valueMapper gives the value of an element
     * @return the collector
     */
    public static <T,K,U> Collector<T,?,LinkedHashMap<K,U>> toLinkedHashMap(
        Function<? super T,? extends K> keyMapper, Function<? super T,? extends U> valueMapper) {
        return Collector.of(
            LinkedHashMap::new,
            (map, element) -> map.put(keyMapper.apply(element), valueMapper.apply(element)),
            (left, right) -> { left.putAll(right); return left; });
    }

    /**
     * Returns a new empty (modifiable, ordered) map.
     * @param <K> the key type
     * @param <V> the value type
     * @return the map
     */
    public static <K,V> Map<K,V> mapOf() {
        return new LinkedHashMap<>();
    }
}
