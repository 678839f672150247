/*
 * Exercises the app's custom views and helpers one at a time inside a bare Activity set to
 * AppTheme, checking what they render or report. Most tests build a view from a one-attribute
 * AttributeSet and attach it as the content view. They then drive measure, layout, draw or
 * animation by hand, idling the main looper where work is posted. Protected methods and private
 * fields are reached through ReflectionHelpers. Screen-size tests use Config qualifiers at mdpi,
 * where one dp is one pixel.
 */
package com.mivorio.dev127586.app330167;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any test view is built, so their theme attributes resolve from AppTheme.
        activity.setTheme(R.style.AppTheme);
    }

    /**
     * Builds an AttributeSet carrying just one attribute, enough for a view's constructor to read
     * that setting.
     */
    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    @Test
    public void tintableImageViewTintsByState() {
        int listId = android.support.v7.appcompat.R.color.abc_primary_text_material_light;
        TintableImageView view = new TintableImageView(activity, attrs(R.attr.tint, "@color/abc_primary_text_material_light"));
        // The expected color is what the same state list picks for the view's current drawable
        // state, applied with SRC_IN.
        int enabled = AppCompatResources.getColorStateList(activity, listId).getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // Disabling changes the drawable state; the filter must follow it to a different color.
        view.setEnabled(false);
        int disabled = AppCompatResources.getColorStateList(activity, listId).getColorForState(view.getDrawableState(), 0);
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A null list removes the filter entirely.
        view.setTintList(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void scrimInsetsLayoutsPaintTheirInsets() {
        AttributeSet scrim = attrs(R.attr.insetForeground, "#FFFF0000");
        // All three layouts get the same red scrim and must behave alike.
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, scrim),
                new ScrimInsetsLinearLayout(activity, scrim), new ScrimInsetsRelativeLayout(activity, scrim)};
        for (ViewGroup layout : layouts) {
            activity.setContentView(layout);
            Rect insets = new Rect(0, 10, 0, 20);
            // View.fitSystemWindows is protected, so the call goes through each class's own type,
            // which this same-package test can reach.
            if (layout instanceof ScrimInsetsFrameLayout) {
                assertTrue(((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets));
            } else if (layout instanceof ScrimInsetsLinearLayout) {
                assertTrue(((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets));
            } else {
                assertTrue(((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets));
            }
            layout.measure(makeMeasureSpec(100, EXACTLY), makeMeasureSpec(100, EXACTLY));
            layout.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // With insets top 10 and bottom 20 on 100 px, y = 5 lies in the top band and y = 85 in
            // the bottom band (80 to 100); y = 50 stays transparent.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 85));
            assertEquals(0, bitmap.getPixel(50, 50));
        }
    }

    @Test
    public void slidingPanelFadesOutThenHidesAndKeepsItsVisibility() {
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.animationDuration, "100"));
        activity.setContentView(panel);

        // The panel stays VISIBLE while a fade runs whose length, 100 ms, comes from the
        // attribute.
        panel.setVisibility(View.GONE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        Animation fade = panel.getAnimation();
        assertEquals(100, fade.getDuration());
        // The animation is driven by hand: a frame at 0 ms and one at 101 ms carry it past its
        // end.
        fade.initialize(100, 100, 100, 100);
        fade.getTransformation(0, new Transformation());
        fade.getTransformation(101, new Transformation());
        // The hide to GONE is posted, so it only shows after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());

        // Both state methods are protected, hence reflection; a panel built without attributes
        // must take GONE from the saved state.
        Parcelable state = ReflectionHelpers.callInstanceMethod(panel, "onSaveInstanceState");
        SlidingPanel restored = new SlidingPanel(activity, null);
        ReflectionHelpers.callInstanceMethod(restored, "onRestoreInstanceState",
                ReflectionHelpers.ClassParameter.from(Parcelable.class, state));
        assertEquals(View.GONE, restored.getVisibility());
    }

    /**
     * A row holder that refuses a divider only at adapter position 2.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean shouldDivide() {
            return getAdapterPosition() != 2;
        }
    }

    @Test
    public void selectiveDividerSpacesOnlyItemsThatAskForIt() {
        // The layout's recycler is used so the detach check below runs against that view.
        activity.setContentView(R.layout.audio_main);
        RecyclerView list = activity.findViewById(R.id.recycler);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        list.setLayoutManager(manager);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(decoration);
        RecyclerView.Adapter<Holder> adapter = new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup group, int type) {
                View row = new View(group.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
                return new Holder(row);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        };
        list.setAdapter(adapter);
        // Idling lets the list lay out its four 10 px rows.
        shadowOf(Looper.getMainLooper()).idle();

        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        // The divider's height comes from the theme's listDivider drawable.
        int divider = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Row 0 gets nothing, row 1 gets divider plus two paddings above, row 2 refuses, and the
        // last row gets divider plus one padding above and one padding below.
        int[][] expected = {{0, 0}, {divider + 2 * padding, 0}, {0, 0}, {divider + padding, padding}};
        for (int i = 0; i < 4; i++) {
            View row = manager.findViewByPosition(i);
            assertEquals("top " + i, expected[i][0], manager.getTopDecorationHeight(row));
            assertEquals("bottom " + i, expected[i][1], manager.getBottomDecorationHeight(row));
        }
        // The last row's divider is drawn in the gap above it, not under the row.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        // Drawing sets the bounds of the private divider drawable, which are read back here.
        Rect bounds = ((android.graphics.drawable.Drawable) ReflectionHelpers.getField(decoration, "divider")).getBounds();
        View last = manager.findViewByPosition(3);
        assertTrue(bounds.top >= last.getTop() - expected[3][0] && bounds.bottom <= last.getTop());

        // Detached, the DetachingRecyclerView lets go of its adapter.
        activity.setContentView(new View(activity));
        assertNull(list.getAdapter());
    }

    /**
     * Builds a two-column grid list, attaches it, lets it lay out on the configured screen and
     * returns the span count it settled on.
     */
    private int columnsOnScreen() {
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w720dp-h1000dp-mdpi")
    public void columnGridFitsColumnsToAWideList() {
        // 720 px for columns made for 360 / 2 px: 4 columns of 180.
        assertEquals(4, columnsOnScreen());

        // Attached again, as on a return to the screen, it keeps that count.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Replacing the content detaches the list; setting it back reattaches the same instance.
        activity.setContentView(new View(activity));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void columnGridKeepsItsCountOnANarrowScreen() {
        // At 320 px the list is too narrow for more columns, so the requested 2 stay.
        assertEquals(2, columnsOnScreen());
    }

    @Test
    public void scrollingTextViewKeepsFocusForItsMarquee() {
        activity.setContentView(R.layout.radio_controls);
        ScrollingTextView text = activity.findViewById(R.id.track_title);
        // Told the window lost focus, the view must still report itself focused.
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }

    @Test
    public void glideStartsWithGlideConfiguration() {
        Glide glide = Glide.get(activity);
        // getDecodeFormat is not public, so it is called by reflection on the Glide singleton
        // built by Glide.get.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
