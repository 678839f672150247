package com.mivorio.dev127586.app330167;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Drives a radio screen under Robolectric as its user and Android would: opens it from the
 * dashboard, runs what it starts (its services, as one instance each, bound ones through
 * Robolectric's real binding; its AsyncTasks; the broadcasts) until nothing is left to run, and
 * reaches its views, menus and dialogs by the ids all screens share. The media player plays each
 * source for a minute, a stream of the screen's arrays for an hour.
 */
final class ScreenDriver {

    final String name;
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<? extends Activity> controller;
    MivorioActivity screen;
    /** The intents delivered to services, in order. */
    final List<Intent> delivered = new ArrayList<>();

    private final Map<String, ServiceController<?>> started = new HashMap<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private int startId;

    ScreenDriver(String name) {
        this.name = name;
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network(ConnectivityManager.TYPE_WIFI);
        final Set<DataSource> streams = new HashSet<>();
        String[] files = strings("track_files"), types = strings("track_types");
        for (int i = 0; i < files.length; i++)
            if (types[i].contains("stream"))
                streams.add(DataSource.toDataSource(files[i]));
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(streams.contains(source) ? 3600000 : 60000, 0));
    }

    /** Connects the device to a network of the type given (ConnectivityManager.TYPE_*). */
    void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** One of the screen's arrays by its name, such as RadioNNNNN_track_files. */
    String[] strings(String array) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_" + array, "array", app.getPackageName()));
    }

    String string(String resource) {
        return app.getString(app.getResources().getIdentifier(resource, "string", app.getPackageName()));
    }

    /** Opens the dashboard, taps the screen's row and opens what it starts. */
    MivorioActivity open() throws Exception {
        Activity dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView list = StartTest.findList((Dashboard_000) dashboard);
        layOut(list);
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(name);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = (MivorioActivity) controller.get();
        settle();
        return screen;
    }

    /** Closes the screen as leaving it does. */
    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
            settle();
        }
    }

    /** After each test: the screen closed, the services ended, the process-wide caches dropped. */
    void finish() {
        close();
        for (ServiceController<?> service : started.values())
            service.destroy();
        started.clear();
        settle();
        System.clearProperty("robolectric.bindRealServices");
        AudioCacheService.putCache(name + "_cache.dat", null);
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /**
     * Runs the main looper, the queued AsyncTasks (their background part on this thread), the
     * started services and their workers until none has anything left; an IntentService that
     * stopped itself ends, as on Android.
     */
    void settle() {
        for (int round = 0; round < 500; round++) {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            main.idle();
            boolean busy = false;
            while (!tasks.isEmpty()) {
                tasks.remove(0).run();
                busy = true;
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
                deliver(intent);
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            for (Map.Entry<String, ServiceController<?>> entry : new ArrayList<>(started.entrySet())) {
                Service service = entry.getValue().get();
                if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                    entry.getValue().destroy();
                    started.remove(entry.getKey());
                    busy = true;
                }
            }
            if (!busy && main.isIdle())
                return;
        }
        throw new AssertionError("The screen did not settle");
    }

    /** A started intent goes to the service's one instance; a bind's own intent starts nothing. */
    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        Object record = boundRecord(component);
        if (record != null) {
            Map<?, ?> binds = (Map<?, ?>) field(record, "binders");
            if (binds.containsKey(new Intent.FilterComparison(intent)))
                return;
            delivered.add(intent);
            ((Service) field(record, "service")).onStartCommand(intent, 0, ++startId);
            return;
        }
        delivered.add(intent);
        ServiceController<?> service = started.get(component.getClassName());
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            started.put(component.getClassName(), service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** The running instance of a bound service, as Robolectric's real binding keeps it; else null. */
    private static Object boundRecord(ComponentName component) {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Object bound = field(instrumentation, "realBoundServices");
        Object record = ((Map<?, ?>) field(bound, "records")).get(component);
        return record != null && field(record, "service") != null ? record : null;
    }

    /** The screen's running service of the given class (bound or started), or null. */
    <T extends Service> T service(Class<T> type) {
        Object record = boundRecord(new ComponentName(app, type));
        if (record != null)
            return type.cast(field(record, "service"));
        ServiceController<?> service = started.get(type.getName());
        return service != null ? type.cast(service.get()) : null;
    }

    private static Object field(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No field " + name + " in " + object.getClass());
    }

    // ---- the screen's views, by the ids the screens share ----

    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    <V extends View> V view(int id) {
        return screen.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        settle();
    }

    RecyclerView list() {
        RecyclerView list = view(R.id.recycler);
        layOut(list);
        return list;
    }

    int rows() {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    AudioItem item(int row) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(row);
    }

    View row(int row) {
        return list().findViewHolderForAdapterPosition(row).itemView;
    }

    String rowText(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    /** The first row whose track is a stream (stream true) or a file at the server (stream false). */
    int rowOf(boolean stream) {
        for (int i = 0; i < rows(); i++)
            if (item(i).type.isStream() == stream && (stream || item(i).isRemote()))
                return i;
        throw new AssertionError(name + " has no " + (stream ? "stream" : "file") + " row");
    }

    /** Taps a row. */
    void tap(int row) {
        row(row).performClick();
        settle();
    }

    /**
     * Long-presses a row and picks the item of the given group (the screens' operation codes:
     * 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11-13, 18, 19 the cache) from the
     * context menu it shows; false when the menu has no such item.
     */
    boolean contextItem(int row, int group) {
        boolean found = pick(row, group);
        settle();
        return found;
    }

    /** As contextItem, running only the main looper afterwards, so what the item started waits. */
    boolean pick(int row, int group) {
        row(row).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((android.app.AlertDialog) menu).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItemAtPosition(i);
            if (item.getGroupId() == group) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    /** The options menu as the toolbar holds it. */
    Menu menu() {
        return toolbar(screen.getWindow().getDecorView()).getMenu();
    }

    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar)
            return (Toolbar) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Picks an options menu item (in a submenu too) by its id. */
    void select(int id) {
        menu().performIdentifierAction(id, 0);
        settle();
    }

    /** The dialog shown last, while it shows; else null. */
    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Closes the dialog shown last as back does. Robolectric prepares a managed dialog only when it
     * creates it, Android at each showDialog: the closed dialog is dropped, so the next showDialog
     * prepares it again.
     */
    void closeDialog() {
        Dialog dialog = dialog();
        dialog.cancel();
        ((Map<?, ?>) field(shadowOf(screen), "dialogForId")).values().remove(dialog);
        settle();
    }

    String dialogText(int id) {
        TextView view = dialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
