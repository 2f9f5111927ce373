/*
 * Reads the tags of one bundled track. doInBackground opens a stream on the first descriptor
 * passed and reads its tags, and onPostExecute hands the result to the callback given at
 * construction; any read failure gives null.
 */
package com.evdatro.kpopringtoneoffline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of a bundled track through its AssetFileDescriptor. */
public class AssetMetadataTask extends TrackInfoPreparer<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        try {
            InputStream in = descriptors[0].createInputStream();
            // The stream is closed whether or not the tags could be read.
            try {
                return readId3(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
