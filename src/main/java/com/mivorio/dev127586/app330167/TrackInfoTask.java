package com.mivorio.dev127586.app330167;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A running fetch of what the track info dialog shows; the screens keep it to cancel it, and a cancelled task
 * delivers nothing. The kinds: StreamStatusTask (a live stream's status), AssetInfoTask (the tags of a bundled
 * asset) and StreamInfoTask (the tags of a file at a URL).
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The artist, album and year tags of the retriever's data source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
