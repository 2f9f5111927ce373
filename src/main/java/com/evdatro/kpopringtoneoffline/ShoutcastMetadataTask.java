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
public class ShoutcastMetadataTask extends TrackInfoPreparer<String, TrackMetadata> {

    /** Told the stream's status on the main thread, or null when the page could not be read. */
    public interface Listener {
        void onMetadataReady(TrackMetadata metadata);
    }

    private final Listener listener;

    public ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... streams) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streams[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // servers answer with the stream itself unless a browser asks
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) > 0 && page.size() < 16 * 1024) {
                    page.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return parse(page.toString("ISO-8859-1"));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static TrackMetadata parse(String page) {
        String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.online = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null) {
            listener.onMetadataReady(metadata);
        }
    }
}
