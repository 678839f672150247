package com.mivorio.dev127586.app330167;

/**
 * Receives the tags that AssetInfoTask or StreamInfoTask read, on the main thread: null when the file could not be
 * read.
 */
interface InfoCallback {

    void onTrackInfo(TrackInfo info);
}
