package com.belnefen.api.model;

import java.util.List;

/**
 * Contains objects returned by the API when processing requests.
 */
public final class Response extends JsonModel {

    /** The mixes requested */
    public List<Mix> mixes;
    /** The tracks requested */
    public List<Track> tracks;
    /** The reviews requested */
    public List<Review> reviews;
    /** The current mix set */
    public PlaySet set;
    /** The current user */
    public User currentUser;
    /** The next mix in a mix set */
    public Mix nextMix;
	public String smartId;
	public List<Tag> tags;
}
