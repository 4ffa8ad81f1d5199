package com.belnefen.api.model;

/**
 * Request parameter names, and the response key of the played-tracks list.
 */
public final class ParamKeys {
    public static final String USER_TOKEN = "user_token";
    public static final String SORT = "sort";
    public static final String QUERY = "q";
    public static final String TRACKS = "tracks";

    private ParamKeys() {
    }
}
