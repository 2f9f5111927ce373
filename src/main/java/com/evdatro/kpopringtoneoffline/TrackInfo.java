package com.evdatro.kpopringtoneoffline;

/** A track's tags: title, album, artist and year, each null when the track has none. */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public String title;
    public String album;
    public String artist;
    public String year;

    /** One shared value with no tags. */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
