package com.mivorio.dev127586.app330167;

/**
 * The kind of player a screen uses, as kept in the podcast preferences.
 */
public enum PlayerType {
    STREAM
}
