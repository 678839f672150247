/*
 * Checks that SetRingtoneService takes an audio item and a RingtoneManager type, copies the track
 * into the media store, makes it the default sound of that kind, and otherwise broadcasts ERROR.
 * setUp starts a StationServer on port 8765 and registers a local broadcast receiver that stores
 * the last action in a field. setAs clears that field, starts the service and polls the main
 * looper until an action arrives. tearDown stops the server, so each test gets a fresh one.
 */
package com.mivorio.dev127586.app330167;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev127586.stationserver.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The port must match the one passed to StationServer.start in setUp.
     */
    private static final String TONE = "http://localhost:8765/files/tone-b.wav";

    private StationServer server;
    private Context context;
    /**
     * Set on the main looper by the receiver; setAs resets it to null so that an answer left from
     * an earlier call is never taken for the new one.
     */
    private String received;

    @Before
    public void setUp() throws Exception {
        server = StationServer.start(8765);
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received = intent.getAction();
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the service as a screen does and waits for its answer. */
    private String setAs(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(context, SetRingtoneService.class);
        // Empty folder extra; the item and the type are what each test varies.
        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.mivorio.dev127586.app330167.SetRingtoneService.RINGTONE_TYPE", type);
        received = null;
        // A fresh service instance for each call, started with flags 0 and start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // At most 500 rounds of 10 ms, about 5 s; the local broadcast reaches the receiver only
        // when the main looper is idled, so both steps are needed. If nothing arrives, null is
        // returned and the caller's assertEquals fails.
        for (int i = 0; i < 500 && received == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received;
    }

    @Test
    public void setsEachKindOfSound() throws Exception {
        byte[] tone;
        // The expected bytes come straight from the server, so the copy is compared with its
        // source whatever the file holds.
        try (InputStream in = new URL(TONE).openStream()) {
            tone = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Index i pairs types[i] with its media-store flag flags[i] and its directory dirs[i].
        for (int i = 0; i < 3; i++) {
            AudioItem item = new AudioItem(TONE, "Tone B", null, AudioItem.Type.FILE);
            assertEquals(SetRingtoneService.RINGTONE_SET, setAs(item, types[i]));

            // The default URI for the type must lead to the row the service inserted, both for
            // reading the bytes and for querying the columns.
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (InputStream in = context.getContentResolver().openInputStream(set)) {
                assertArrayEquals(tone, in.readAllBytes());
            }
            try (Cursor row = context.getContentResolver().query(set, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("Tone B", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                // For TYPE_ALARM (i = 2), RELATIVE_PATH must start with DIRECTORY_ALARMS.
                assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(dirs[i]));
                // Only the flag of the row's own kind is set. For i = 1 (notification):
                // IS_RINGTONE 0, IS_NOTIFICATION 1, IS_ALARM 0. The flag name serves as the
                // assertion message.
                for (int j = 0; j < 3; j++) {
                    assertEquals(flags[j], i == j ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[j])));
                }
            }
        }
    }

    @Test
    public void aTrackItCannotCopyGivesError() throws Exception {
        // Three items the service cannot copy: a file URL the server does not serve, an asset
        // item, and a live stream. Each must answer ERROR.
        assertEquals(SetRingtoneService.ERROR, setAs(new AudioItem("http://localhost:8765/files/none.wav", "None", null,
                AudioItem.Type.FILE), RingtoneManager.TYPE_RINGTONE));
        assertEquals(SetRingtoneService.ERROR, setAs(new AudioItem("none.wav", "None", null, AudioItem.Type.ASSET),
                RingtoneManager.TYPE_ALARM));
        assertEquals(SetRingtoneService.ERROR, setAs(new AudioItem("http://localhost:8765/live/radio", "Live", null,
                AudioItem.Type.LIVE_STREAM), RingtoneManager.TYPE_NOTIFICATION));
        // No insert reached the shadow content resolver, so no failed case leaves a media-store
        // row behind.
        assertEquals(0, shadowOf(context.getContentResolver()).getInsertStatements().size());
    }
}
