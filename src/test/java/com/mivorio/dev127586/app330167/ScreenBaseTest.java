package com.mivorio.dev127586.app330167;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    /** A screen as the radio screens write one, on the shared layout audio_main. */
    public static class Screen extends MivorioActivity {
        static String[] parentClasses = {"ScreenBaseTest$Screen"};
        static boolean detail;
        private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
        int toolbarColor, textColor;
        boolean adLoaded;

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
    }

    private static Screen open(boolean detail, String... parentClasses) {
        Screen.detail = detail;
        Screen.parentClasses = parentClasses;
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static boolean showsUp(Screen screen) {
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void screenInItsParentsListShowsTitleColoursAndGoesUpToTheDashboard() {
        Screen screen = open(false, "Radio113699", "ScreenBaseTest$Screen");
        assertEquals(screen.getString(R.string.app_name), screen.getSupportActionBar().getTitle().toString());
        assertTrue(showsUp(screen));
        assertEquals(0xFF3976F6, screen.toolbarColor);
        assertEquals(0xFFFFFFFF, screen.textColor);
        assertTrue(screen.adLoaded);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void screenMissingFromItsParentsListHasNoUp() {
        Screen screen = open(false, "Radio113699", "Screen");
        assertFalse(showsUp(screen));
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertFalse(screen.isFinishing());

        assertFalse(open(false).isParentReachable());
    }

    @Test
    public void detailScreenGoesUpByGoingBack() {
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
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks[0]);
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks[0]);
    }
}
