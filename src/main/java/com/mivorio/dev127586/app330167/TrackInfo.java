package com.mivorio.dev127586.app330167;

/**
 * The tags of a track file that the track info dialog shows. A tag the file doesn't have is null.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
