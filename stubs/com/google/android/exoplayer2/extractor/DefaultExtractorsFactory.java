// Stand-in for ExoPlayer 2.7/2.8 (no served version has this API): called members only.
package com.google.android.exoplayer2.extractor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads MP4 (ISO base media) files: the duration from the movie header. */
public final class DefaultExtractorsFactory {
    /** The duration in ms of the MP4 stream; an IOException where the stream is no MP4. */
    public long readDurationMs(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        boolean first = true;
        while (true) {
            long size = in.readInt() & 0xffffffffL;
            String type = new String(new byte[] {in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "ISO-8859-1");
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            }
            // Anything but MP4 fails here; ExoPlayer's default extractors also read Matroska, MP3,
            // Ogg and more.
            if (first && !type.equals("ftyp")) throw new IOException("unrecognized media: no MP4 file type box");
            first = false;
            if (type.equals("moov")) continue;
            if (type.equals("mvhd")) {
                int version = in.readInt() >>> 24;
                in.skipBytes(version == 1 ? 16 : 8);
                long timescale = in.readInt() & 0xffffffffL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                if (timescale == 0) throw new IOException("unrecognized media: no time scale");
                return duration * 1000 / timescale;
            }
            if (size == 0) throw new IOException("unrecognized media: no movie header");
            in.skipNBytes(size - header);
        }
    }
}
