package com.belnefen.api.model;

import java.util.List;

/**
 * A model representation of the general User resource.
 */
public final class User extends JsonModel {

    /** The user's avatar urls */
    public ArtworkLookup avatarUrls;
    /** The mixes associated with this instance */
    public List<Mix> mixes;

    /** Gets the display name */
    public String getName() {
        return "" + getAttribute("login");
    }

    /** Gets the slug */
    public String getSlug() {
        return "" + getAttribute("slug");
    }

}
