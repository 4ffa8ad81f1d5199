package com.belnefen.api.model;

import android.graphics.Bitmap;

/**
 * A model representation of the general Track resource.
 */
public final class Track extends JsonModel {

    /** The performer's bio (HTML) and image, with the image's url, attached to a track */
    public static final class Artwork {
        public String bio;
        public Bitmap bitmap;
        public String imageUrl;

        public Artwork(final String bio, final Bitmap bitmap, final String imageUrl) {
            this.bio = bio;
            this.bitmap = bitmap;
            this.imageUrl = imageUrl;
        }
    }

    public Artwork artwork;


    /** Gets the name */
    public String getName() {
        String value = "";
        if (getAttribute("name") != null) {
            try {
                value = (String) getAttribute("name");
            } catch (Exception e) {}
        }
        return value;
    }

    /** Gets the performer */
    public String getPerformer() {
        String value = "";
        if (getAttribute("performer") != null) {
            try {
                value = (String) getAttribute("performer");
            } catch (Exception e) {}
        }
        return value;
    }

    /** Gets the release name */
    public String getReleaseName() {
        String value = "";
        if (getAttribute("release_name") != null) {
            try {
                value = (String) getAttribute("release_name");
            } catch (Exception e) {}
        }
        return value;
    }

    /** Gets the URL */
    public String getUrl() {
        String value = "";
        if (getAttribute("url") != null) {
            try {
                value = (String) getAttribute("url");
            } catch (Exception e) {}
        }
        return value;
    }

    /** Gets the ID */
    public long getId() {
        long result = -1;
        try {
            if (getAttribute("id") != null) {
                result = Long.parseLong("" + getAttribute("id"));
            }
        } catch (Exception e) {}
        return result;
    }

    /** Sets the Artwork */
    public void setArtwork(final String bio, final Bitmap bitmap, final String imageUrl) {
        this.artwork = new Artwork(bio, bitmap, imageUrl);
    }

}
