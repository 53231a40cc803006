/*
 * Reads a track's tags from an asset, a URL or a file path. read picks the retriever's data source
 * from the kind of source, and the private constructor pulls four tags from it. read returns null
 * when all four tags are missing or the retriever throws, and the finally block releases the
 * retriever in both cases.
 */
package com.mivorio.dev842139.app997318;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** A track's tags, as MediaMetadataRetriever reads them. */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    private TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * @param source An AssetFileDescriptor, a URL or a file's path.
     * @return The source's tags, null when it has none or can't be read.
     */
    static TrackInfo read(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor afd = (AssetFileDescriptor) source;
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else if (((String) source).contains("://")) {
                retriever.setDataSource((String) source, new HashMap<String, String>());
            } else {
                retriever.setDataSource((String) source);
            }
            TrackInfo info = new TrackInfo(retriever);
            // One tag is enough to keep the info; for example, a track with only a year still
            // returns it.
            boolean none = info.artist == null && info.album == null && info.genre == null && info.year == null;
            return none ? null : info;
        } catch (RuntimeException e) {
            // Also covers a null source or one that is neither an AssetFileDescriptor nor a
            // String, since the String cast or contains call then throws.
            return null;
        } finally {
            try {
                // A failing release is ignored so it can't replace the value already being
                // returned.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
