/*
 * Fetches a remote track in the background, reads its ID3 tags from the start of the stream with
 * readId3, and passes the result to the callback in onPostExecute, which gets null when anything
 * fails.
 */
package com.evdatro.kpopringtoneoffline;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the tags at the start of a track on a server. */
public class RemoteTrackInfoTask extends TrackInfoPreparer<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL given to execute is read; the request is sent by getInputStream.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            InputStream in = connection.getInputStream();
            try {
                return readId3(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A malformed URL or a failed connection or read yields null in place of the tags.
            return null;
        } finally {
            // connection stays null when the URL could not be opened, so disconnect is skipped
            // then.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
