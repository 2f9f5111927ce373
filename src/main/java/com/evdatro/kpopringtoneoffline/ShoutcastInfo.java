package com.evdatro.kpopringtoneoffline;

/** What a SHOUTcast server's status page (7.html) tells of its stream. */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 1 when the stream is up. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String songTitle = "";

    /** One shared value for a stream whose page gave nothing; compared by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of the song on air, or "". */
    public String getSongTitle() {
        return songTitle;
    }
}
