package com.mivorio.dev127586.app330167;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.mivorio.dev127586.app330167.Playlist.AdvanceReason;
import com.mivorio.dev127586.app330167.Playlist.RepeatMode;
import com.mivorio.dev127586.app330167.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The playlist model's rules: play order in the repeat and shuffle modes, the parcel round trip. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist fourTracks() {
        String[] files = {"a.wav", "b.wav", "c.wav", "d.wav"};
        return new Playlist.PlaylistExpander("Owner", "list")
                .expand(files, files, files, new String[]{"asset", "asset", "asset", "asset"}).build();
    }

    @Test
    public void repeatModesGiveTheNextAndPreviousTrack() {
        Playlist p = fourTracks();
        assertEquals(0, p.next(AdvanceReason.MANUAL));
        p.setCurrentIndex(3);
        assertEquals(-1, p.next(AdvanceReason.COMPLETED));
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals(0, p.next(AdvanceReason.COMPLETED));
        assertEquals(3, p.previous());
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertEquals(3, p.next(AdvanceReason.COMPLETED));
        assertEquals(2, p.previous());
        assertEquals(3, p.next(AdvanceReason.MANUAL));
        assertEquals(-1, p.next(AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = fourTracks();
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        Set<Integer> played = new HashSet<>();
        played.add(2);
        for (int i = 0; i < 3; i++) {
            assertTrue(played.add(p.next(AdvanceReason.COMPLETED)));
        }
        assertEquals(-1, p.next(AdvanceReason.COMPLETED));
        int last = p.getCurrentIndex();
        p.previous();
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals(last, p.next(AdvanceReason.MANUAL));
        assertEquals(2, p.next(AdvanceReason.MANUAL));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost:8765/live/tones", "Tone Radio", "Live", AudioItem.Type.LIVE_STREAM);
        item.artist = "Tones";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(back.isSameAs(item));
        assertEquals("Tone Radio", back.title);
        assertEquals("Live", back.description);
        assertEquals("Tones", back.artist);
        assertNull(back.album);
        assertEquals("2024", back.year);
        assertTrue(back.type.isLiveStream());
    }
}
