package com.evdatro.kpopringtoneoffline;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The base of the tasks that fetch what the track info dialog shows (ShoutcastInfoTask,
 * AssetMetadataTask, RemoteTrackInfoTask). It reads the ID3v2 tags at the start of an MP3 file.
 */
public abstract class TrackInfoPreparer<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Reads the ID3v2 tag the stream starts with; a file without one throws IOException. */
    static TrackInfo readId3(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        in.readFully(header);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            throw new IOException("no ID3v2 tag");
        }
        int version = header[3];
        byte[] tag = new byte[syncsafe(header, 6)];
        in.readFully(tag);
        TrackInfo info = new TrackInfo();
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        int pos = 0;
        while (pos + headerLength <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, "ISO-8859-1");
            int size = version == 2 ? (tag[pos + 3] & 0xFF) << 16 | (tag[pos + 4] & 0xFF) << 8 | tag[pos + 5] & 0xFF
                    : version == 4 ? syncsafe(tag, pos + 4) : (int) bigEndian(tag, pos + 4);
            int start = pos + headerLength;
            if (size <= 0 || start + size > tag.length) {
                break;
            }
            String text = id.startsWith("T") ? text(tag, start, size) : null;
            if ("TIT2".equals(id) || "TT2".equals(id)) {
                info.title = text;
            } else if ("TALB".equals(id) || "TAL".equals(id)) {
                info.album = text;
            } else if ("TPE1".equals(id) || "TP1".equals(id)) {
                info.artist = text;
            } else if ("TYER".equals(id) || "TYE".equals(id) || "TDRC".equals(id) && info.year == null) {
                info.year = text != null && text.length() > 4 ? text.substring(0, 4) : text;
            }
            pos = start + size;
        }
        return info;
    }

    private static int syncsafe(byte[] bytes, int at) {
        return (bytes[at] & 0x7F) << 21 | (bytes[at + 1] & 0x7F) << 14 | (bytes[at + 2] & 0x7F) << 7 | bytes[at + 3] & 0x7F;
    }

    private static long bigEndian(byte[] bytes, int at) {
        return (bytes[at] & 0xFFL) << 24 | (bytes[at + 1] & 0xFF) << 16 | (bytes[at + 2] & 0xFF) << 8 | bytes[at + 3] & 0xFF;
    }

    /** A text frame: an encoding byte, then the text, which may end in NULs. */
    private static String text(byte[] tag, int start, int size) throws IOException {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        int encoding = tag[start];
        if (encoding < 0 || encoding >= charsets.length) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(tag, start + 1, size - 1);
        String text = new String(bytes.toByteArray(), Charset.forName(charsets[encoding]));
        int end = text.indexOf('\u0000');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }
}
