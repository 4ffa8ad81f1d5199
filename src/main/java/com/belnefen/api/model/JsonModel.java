package com.belnefen.api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Generic representation of JSON data.
 */
public class JsonModel {

    private Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * Return the attribute for the provided key.
     * 
     * @param key    The name specifying the attribute to be returned
     * 
     * @return The attribute for the supplied key
     */
    public final Object getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * Set an attribute (key-value pair).
     * 
     * @param key      The name associated with the attribute
     * @param value    The attribute data
     */
    public final void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }
}
