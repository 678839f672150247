package com.mivorio.dev127586.app330167;

/**
 * What a player can do; the player of AudioService says which of these it supports.
 */
public interface PlayerFeatures {

    enum PlayerFeature {
        SEEK_TO
    }

    boolean supports(PlayerFeature feature);
}
