package com.pingan.iobs.sdk.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Headers or form fields, kept in the order they were put.
 */
public final class StringMap {

    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public StringMap put(String key, Object value) {
        map.put(key, value);
        return this;
    }

    /**
     * Puts the value only when it is neither null nor empty.
     */
    public StringMap putNotEmpty(String key, String value) {
        if (!StringUtils.isNullOrEmpty(value)) {
            map.put(key, value);
        }
        return this;
    }

    public void forEach(Consumer imp) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            imp.accept(entry.getKey(), entry.getValue());
        }
    }

    public interface Consumer {
        void accept(String key, Object value);
    }
}
