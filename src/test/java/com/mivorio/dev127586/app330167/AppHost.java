/*
 * Drives the app headlessly under Robolectric and prints the visible text of each screen it
 * reaches. A station server on port 8765 stays up for the whole run. The launcher activity is
 * found through the package manager and set up, and main-looper time is advanced so that it starts
 * its next activity, which is then built and printed the same way. An optional named screen is
 * opened through ScreenDriver last. Printing walks each decor view tree depth first and skips
 * hidden subtrees.
 */
package com.mivorio.dev127586.app330167;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev127586.stationserver.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * Runs the app in Robolectric, its host here (README): starts the manifest's launcher activity,
 * lets the splash finish, prints what the dashboard shows and, given -Dscreen=RadioNNNNN, opens
 * that screen from the dashboard as the screen tests do (ScreenDriver) and prints what it shows. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        // The server is stopped in finally, so the port is freed even when a screen fails to open.
        StationServer stations = StationServer.start(8765);
        try {
            start();
        } finally {
            stations.stop();
        }
    }

    private void start() throws Exception {
        // The query is limited to the app's own package. Only the first match is used, and an
        // empty result makes get(0) throw.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher).setup().get();
        System.out.println("== " + launcher.getSimpleName());
        // Six seconds of looper time let the splash's delayed work run. If nothing is started in
        // that time, getNextStartedActivity gives null and open fails on getComponent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        open(shadowOf(splash).getNextStartedActivity());
        // An absent or empty property skips the extra screen.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            ScreenDriver driver = new ScreenDriver(screen);
            driver.open();
            System.out.println("== " + screen + ": " + driver.screen.getTitle());
            print(driver.screen.getWindow().getDecorView(), "  ");
            driver.finish();
        }
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Two seconds of looper time let posted work settle before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    private static void print(View view, String indent) {
        // A hidden view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A RecyclerView has no child views until it is laid out, so it is laid out before its
        // children are read.
        if (view instanceof RecyclerView) {
            ScreenDriver.layOut(view);
        }
        // Empty texts are skipped, and every line uses the same indent, so the output is flat.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
