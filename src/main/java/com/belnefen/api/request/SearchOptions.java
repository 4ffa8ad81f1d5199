package com.belnefen.api.request;

/**
 * Sort order and query text of a mix-set search.
 */
public final class SearchOptions {
    public Object sort;
    public Object query;
}
