/*
 * Exercises the shared screen base MivorioActivity through Screen, a minimal subclass that
 * inflates audio_main and records its callbacks (toolbar swatch, delayed ad, row tap, row
 * long-press) in fields. open sets Screen's static detail flag and parent-class list before
 * building the activity, then drains the main looper so posted work has run. The tests cover how
 * PlaylistAdapter binds rows and hands back clicks, up navigation as set by the parent list and
 * the detail flag, the views of the shared layout, TimeFormatter and BlinkTimer. The static fields
 * outlive a test, so every test that builds a screen goes through open.
 */
package com.mivorio.dev127586.app330167;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    /** A screen as the radio screens write one, on the shared layout audio_main. */
    public static class Screen extends MivorioActivity implements PlaylistAdapter.TrackClickListener,
            PlaylistAdapter.ContextMenuListener {
        /**
         * Static because Robolectric builds the activity itself; open overwrites it before each
         * build. The tests show up navigation works only when the list holds this class as
         * "ScreenBaseTest$Screen".
         */
        static String[] parentClasses = {"ScreenBaseTest$Screen"};
        static boolean detail;
        private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
        /**
         * Zero until onToolbarSwatchReady runs.
         */
        int toolbarColor, textColor;
        boolean adLoaded;
        /**
         * -1 means the adapter has not called back yet; positions start at 0.
         */
        int tapped = -1, pressed = -1;

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.app_name);
        }

        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isDetailActivity() { return detail; }
        @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
        @Override public String[] getParentClassNamesArray() { return parentClasses; }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
            this.toolbarColor = toolbarColor;
            this.textColor = textColor;
        }
        @Override public void onDelayedAdLoad() { adLoaded = true; }
        @Override public void onTrackClick(int trackPosition) { tapped = trackPosition; }
        @Override public void onCreateTrackContextMenu(ContextMenu menu, int trackPosition) { pressed = trackPosition; }
    }

    /**
     * The statics must be set before buildActivity, because setup runs onCreate and the overrides
     * read them there. Idling afterwards runs posted work, so the swatch and ad callbacks have
     * fired when a test reads the fields.
     */
    private static Screen open(boolean detail, String... parentClasses) {
        Screen.detail = detail;
        Screen.parentClasses = parentClasses;
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static boolean showsUp(Screen screen) {
        // Tests the DISPLAY_HOME_AS_UP bit alone among the action bar's display options.
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void playlistRowsShowTheTracksAndHandTapAndLongPressToTheScreen() {
        Screen screen = open(false);
        // Three rows: a file with a description, a live stream, and a file whose title is empty.
        Playlist playlist = new Playlist("Screen", "list", Arrays.asList(
                new AudioItem("http://localhost:8765/files/a.wav", "First", "The first track", AudioItem.Type.FILE),
                new AudioItem("http://localhost:8765/live/b", "Second", null, AudioItem.Type.LIVE_STREAM),
                new AudioItem("http://localhost:8765/files/c.wav", "", null, AudioItem.Type.FILE)));
        // Current index 1, so only the second row is activated.
        playlist.setCurrentIndex(1);
        AudioCacheMap cache = new AudioCacheMap();
        // The cache is process-wide, so the finally block clears this entry to keep it out of
        // other tests.
        cache.setProgress("http://localhost:8765/files/a.wav", 40, CacheItem.CacheState.DOWNLOADING);
        AudioCacheService.putCache("Screen_cache.dat", cache);
        try {
            RecyclerView recycler = screen.findViewById(R.id.recycler);
            recycler.setLayoutManager(new LinearLayoutManager(screen));
            recycler.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist, R.layout.audio_list_row_radio113699));
            // An unspecified measure plus a 1080 x 2000 layout leaves room for all three rows, so
            // there are three children.
            recycler.measure(0, 0);
            recycler.layout(0, 0, 1080, 2000);
            assertEquals(3, recycler.getChildCount());

            View first = recycler.getChildAt(0), second = recycler.getChildAt(1), third = recycler.getChildAt(2);
            assertEquals("First", text(first, R.id.row_title));
            assertEquals("The first track", text(first, R.id.row_description));
            // The cache entry for the first URL at 40 and DOWNLOADING is shown as "Downloading
            // 40%".
            assertEquals("Downloading 40%", text(first, R.id.row_state));
            assertTrue(second.isActivated());
            assertFalse(first.isActivated());
            // The stream row hides its cache state.
            assertEquals(View.GONE, second.findViewById(R.id.row_state).getVisibility());
            // An empty title falls back to the track's URL.
            assertEquals("http://localhost:8765/files/c.wav", text(third, R.id.row_title));

            // Clicks report adapter positions: the third row gives 2 and the long-pressed second
            // row gives 1.
            third.performClick();
            assertEquals(2, screen.tapped);
            second.performLongClick();
            assertEquals(1, screen.pressed);
        } finally {
            AudioCacheService.putCache("Screen_cache.dat", null);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void screenInItsParentsListShowsTitleColoursAndGoesUpToTheDashboard() {
        Screen screen = open(false, "Radio113699", "ScreenBaseTest$Screen");
        assertEquals(screen.getString(R.string.app_name), screen.getSupportActionBar().getTitle().toString());
        assertTrue(showsUp(screen));
        // The swatch colours passed to onToolbarSwatchReady; the text colour is opaque white.
        assertEquals(0xFF3976F6, screen.toolbarColor);
        assertEquals(0xFFFFFFFF, screen.textColor);
        assertTrue(screen.adLoaded);

        // With a reachable parent, home is handled: the screen starts Dashboard_000 with CLEAR_TOP
        // and finishes itself.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void screenMissingFromItsParentsListHasNoUp() {
        // "Screen" is not the name the checker needs, so there is no up arrow, home is not handled
        // and the screen stays open.
        Screen screen = open(false, "Radio113699", "Screen");
        assertFalse(showsUp(screen));
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertFalse(screen.isFinishing());

        // An empty parent list is not reachable either.
        assertFalse(open(false).isParentReachable());
    }

    @Test
    public void detailScreenGoesUpByGoingBack() {
        // A detail screen handles home like back: it starts nothing and finishes.
        Screen screen = open(true, "ScreenBaseTest$Screen");
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sharedLayoutHoldsTheTransportBarListAndAdLayout() {
        Screen screen = open(false);
        android.view.ViewStub stub = screen.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.radio_controls);
        // With NO_ID the inflated root keeps its own id from radio_controls, and the identity
        // check then requires that id to be music_controls.
        stub.setInflatedId(-1);
        View controls = stub.inflate();
        assertTrue(screen.findViewById(R.id.music_controls) == controls);
        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop, R.id.seekbar, R.id.time_current, R.id.track_title,
                R.id.recycler, R.id.contentAdLayout})
            assertTrue(screen.findViewById(id) != null);
        assertTrue(screen.findViewById(R.id.track_title) instanceof ScrollingTextView);
    }

    @Test
    public void timeIsMinutesAndSecondsThenHours() {
        // Milliseconds are truncated to whole seconds: -1 gives "0:00", 65999 gives 65 s, so
        // "1:05", and 3723000 = 1 h 2 min 3 s gives "1:02:03".
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void blinkTimerTicksEveryHalfSecondUntilStopped() {
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        // The second start must not add a second schedule. At one tick per 500 ms, 1600 ms gives
        // ticks at 500, 1000 and 1500, so 3.
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks[0]);
        // After stop, 2000 ms more adds no tick.
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks[0]);
    }
}
