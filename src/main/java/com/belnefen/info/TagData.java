package com.belnefen.info;

/**
 * The tag fields TagEditActivity shows and edits, as text.
 */
public final class TagData {
    public String title;
    public String track;
    public String year;
    public String genre;
    public String artist;
    public String album;
}
