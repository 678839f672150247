/*
 * Checks the app's entry path under Robolectric. The launcher intent must resolve to the splash
 * screen. The splash must start the dashboard only after a delay, and it finishes itself unless it
 * was stopped or destroyed first. The dashboard must list one row per entry of a string array of
 * class names. Time moves only when the test idles the paused main looper for set spans, which
 * pins the splash delay between 1.9 s and 5.1 s. Rows are matched to titles through the rule
 * <name>_activity_title, and each click is checked against a class name built from the package
 * name plus the array entry.
 */
package com.mivorio.dev127586.app330167;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSplashOpensTheDashboardAfterItsDelayAndFinishes() {
        // setPackage limits resolution to this app, so the first launcher match must be the splash
        // screen itself.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name);
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SplashScreenActivity splash = controller.get();
        // Idling 1900 ms runs every main-looper message due in that span; nothing started yet
        // shows the delay is longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // Another 3200 ms, 5100 ms in all, lets the delayed start run: the dashboard is the next
        // intent and the splash is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Dashboard_000.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashStoppedBeforeItsDelayOpensTheDashboardWithoutFinishing() {
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Stopped but not destroyed, the splash still opens the dashboard when its delay ends, yet
        // stays unfinished.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
        assertFalse(controller.get().isFinishing());

        // Left with back before its delay, it opens nothing.
        ActivityController<SplashScreenActivity> left = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void splashPlacesItsLoadingCircleFromTheImageLayout() {
        // The cases cover in range, upper clamp and lower clamp: 0.5×616+20 = 328 fits under 400,
        // 1.5×616+20 = 944 is held at 400, and 0.1×10−50 = −49 is held at 0.
        assertEquals(328, SplashScreenActivity.clampScaled(0.5f, 616, 20, 400));
        assertEquals(400, SplashScreenActivity.clampScaled(1.5f, 616, 20, 400));
        assertEquals(0, SplashScreenActivity.clampScaled(0.1f, 10, -50, 400));
    }

    @Test
    public void dashboardListsTheScreensOfTheArrayAndOpensTheTappedOne() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView list = findList(dashboard);
        // findViewHolderForAdapterPosition only finds laid-out holders, so the list is laid out
        // before any row is looked up.
        ScreenDriver.layOut(list);
        assertEquals(classes.length, list.getAdapter().getItemCount());
        for (int i = 0; i < classes.length; i++) {
            TextView row = (TextView) list.findViewHolderForAdapterPosition(i).itemView;
            // Each row's text must equal the string resource named after its array entry plus
            // "_activity_title".
            int title = dashboard.getResources().getIdentifier(classes[i] + "_activity_title", "string", dashboard.getPackageName());
            assertEquals(dashboard.getString(title), row.getText().toString());
            row.performClick();
            // The tapped row starts the class named by the package name, a dot and the entry,
            // checked row by row in array order.
            assertEquals(dashboard.getPackageName() + "." + classes[i],
                    shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Assumes the dashboard's content view is the RecyclerView itself, the first child of
     * android.R.id.content; any wrapper layout would break the cast.
     */
    static RecyclerView findList(Dashboard_000 dashboard) {
        android.view.ViewGroup content = dashboard.findViewById(android.R.id.content);
        return (RecyclerView) content.getChildAt(0);
    }
}
