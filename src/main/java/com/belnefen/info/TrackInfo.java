package com.belnefen.info;

/**
 * Display strings for the playing track, filled by PlaybackService.getSongInfo and getStreamInfo.
 */
public final class TrackInfo {
    public String artist;
    public String title;
    public String album;
    public String path;
    public String format;
    public String sampleRate;
    public String duration;
    public String bitRate;
}
