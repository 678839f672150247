package com.mivorio.dev127586.app330167;

/**
 * The type of a reference that the screens drop together with their cache service connection. Nothing sets one and
 * no caller calls a member of it, so it has none.
 */
interface TrackInfoLoader {
}
