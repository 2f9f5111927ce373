package com.evdatro.kpopringtoneoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, 7.html on the stream's server:
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title" in its body.
 */
public class ShoutcastInfoTask extends TrackInfoPreparer<String, Object> {
    /** The server answered with a page that is no status page. */
    public static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached. */
    public static final int ERROR_NO_CONNECTION = -2;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = -3;

    /** Told on the main thread of the stream's status, or of the page that failed. */
    public interface DownloadListener {
        void onInfo(ShoutcastInfo info);

        /** The page's text as far as it came (or null) and one of the ERROR_ codes. */
        void onError(String html, int errorCode);
    }

    private final DownloadListener listener;
    private String html;
    private int errorCode;

    public ShoutcastInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... streams) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streams[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // servers answer with the stream itself unless a browser asks
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            boolean failed = connection.getResponseCode() != HttpURLConnection.HTTP_OK;
            InputStream in = failed ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = in.read(buffer)) > 0 && page.size() < 16 * 1024) {
                        page.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
            }
            html = page.toString("ISO-8859-1");
            if (failed) {
                errorCode = ERROR_HTTP;
                return null;
            }
            ShoutcastInfo info = parse(html);
            if (info == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_NO_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The status in the page's body, or null for a page that holds none. */
    static ShoutcastInfo parse(String page) {
        String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }

    @Override
    protected void onPostExecute(Object info) {
        if (info != null) {
            listener.onInfo((ShoutcastInfo) info);
        } else {
            listener.onError(html, errorCode);
        }
    }
}
