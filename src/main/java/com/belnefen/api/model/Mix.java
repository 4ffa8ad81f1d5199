package com.belnefen.api.model;

/**
 * A model representation of the general Mix resource.
 */
public final class Mix extends JsonModel {

    /** The Mix owner */
    public User user;
    /** The Mix cover urls */
    public ArtworkLookup coverUrls;

    /** Gets the cover urls
     * @param sfw Return null if "nsfw" is true and sfw is true; a missing or null "nsfw" is not true
     * */
	public ArtworkLookup getCoverUrl(boolean sfw) {
        if (sfw && Boolean.TRUE.equals(getAttribute("nsfw"))) {
        	return null;
        } else {
            return coverUrls;
        }
	}

	/** Gets the ID */
	public long getId() {
		return Long.parseLong("" + getAttribute("id"));
	}

	/** Gets the name */
	public String getName() {
		return (String) getAttribute("name");
	}

	/** Gets the duration */
	public int getDuration() {
		return (Integer) getAttribute("duration");
	}

	/** Gets the restful URL */
	public String getRestfulUrl() {
		return (String) getAttribute("restful_url");
	}

}
