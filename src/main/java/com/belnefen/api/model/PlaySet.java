package com.belnefen.api.model;

/**
 * A play session's state: the current track, and attributes such as "at_end".
 */
public final class PlaySet extends JsonModel {

    /** The track to play */
    public Track track;
}
