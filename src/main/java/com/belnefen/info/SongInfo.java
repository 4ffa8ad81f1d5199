package com.belnefen.info;

/**
 * Holds the demo song's details before PlaybackService copies them into its one-track queue.
 */
public final class SongInfo {
    public long trackId;
    public String path;
    public String title;
    public String album;
    public String artist;
    public long albumId;
    public long artistId;
    public long duration;
    public int trackNo;
}
