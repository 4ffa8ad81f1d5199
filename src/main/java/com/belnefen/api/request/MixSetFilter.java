package com.belnefen.api.request;

/**
 * Which mix set to search: a type with its value, such as "tags" and "rock", or type "all" with an
 * id.
 */
public final class MixSetFilter {
    public String type;
    public String value;
    public Object id;
}
