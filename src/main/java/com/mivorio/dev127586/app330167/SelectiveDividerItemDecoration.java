/*
 * Draws a divider before each RecyclerView item whose view holder opts in through DividerAware,
 * and adds extra space at both ends of the list. Items whose holders do not implement DividerAware
 * follow showDividerByDefault, which starts as false. getItemOffsets reserves the room for each
 * item: leading space for the first content item, trailing space for the last, and the divider's
 * thickness plus padding for items that are divided. onDraw then paints the divider in the gap
 * before each opted-in child. Both methods go through shouldDrawDivider, so they make the same
 * per-item decision.
 */
package com.mivorio.dev127586.app330167;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom item decorator for a RecyclerView that draws a divider for items that ask for one,
 * and adds extra spacing before the first content item and after the last item.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Interface that view holders can implement if they want to receive a divider for themselves.
     */
    public interface DividerAware {

        /**
         * Return true if you want a divider to be displayed for this child.
         */
        public boolean shouldDivide();
    }

    private Drawable divider;
    private int orientation;
    private int dividerPadding;
    private boolean showDividerByDefault;
    private int dividerOffset;
    private boolean skipFirstItem;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Takes the divider drawable from the theme's listDivider attribute, so its look and
        // thickness come from the app theme.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted; any other value throws
        // before the fields are set.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With skipFirstItem set, position 0 is treated as a header: it never gets the leading
        // space, and position 1 does instead.
        this.skipFirstItem = true;
        this.dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The end offset and the gap beside the divider both start at the same material_padding
        // dimension.
        this.dividerOffset = this.dividerPadding;
    }

    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(child);
        if (vh instanceof SelectiveDividerItemDecoration.DividerAware) {
            return ((DividerAware)vh).shouldDivide();
        }
        else {
            // Holders that do not implement DividerAware use the shared default.
            return showDividerByDefault;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int pos = parent.getChildLayoutPosition(view);
        // An empty adapter gives -1, which no layout position matches.
        final int maxPosition = parent.getAdapter().getItemCount() - 1;
        int space = 0;
        int postDividerSpace = 0;

        // The first content item (after an optional header) gets leading space, the last item trailing space
        if (pos == (this.skipFirstItem ? 1 : 0)) {
            // With only two items, maxPosition is 1 and this branch wins, so item 1 gets leading
            // space but no trailing space.
            space = this.dividerOffset;
        } else if (pos == maxPosition) {
            postDividerSpace = this.dividerOffset;
        }

        // Position 0 never reserves divider space, even if its holder asks for a divider.
        if (pos > 0 && shouldDrawDivider(view, parent)) {
            // For example, with a 2 px divider, 16 px padding and 16 px offset, the first content
            // item gets a 34 px top inset and a middle item gets 18 px.
            final int dividerBound = space + dividerPadding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The leading side holds the divider thickness plus the padding; the trailing side
                // holds only the end-of-list space.
                outRect.set(0, divider.getIntrinsicHeight() + dividerBound, 0, postDividerSpace);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + dividerBound, 0, postDividerSpace, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Undivided items still keep their end-of-list space.
                outRect.set(0, space, 0, postDividerSpace);
            } else {
                outRect.set(space, 0, postDividerSpace, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        int left, right, top, bottom, size;
        View child;

        if (orientation == LinearLayoutManager.VERTICAL) {
            // In vertical mode each divider spans the parent's width inside its horizontal
            // padding.
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            size = divider.getIntrinsicHeight();

            // The loop starts at child index 1, so the first child currently attached is never
            // given a divider.
            for (int i = 1; i < childCount; i++) {
                child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adds translation rounded to the nearest pixel so the divider follows
                    // animating items. It ends at the child's outer edge, before its margin.
                    top = (int) (child.getTranslationY() + 0.5f) + child.getTop() - params.topMargin - size;
                    // The divider occupies exactly its intrinsic height, directly above the
                    // child's top margin.
                    bottom = top + size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            size = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                child = parent.getChildAt(i);

                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // This mirrors the vertical case along the x axis, putting the divider just
                    // left of the child's left margin.
                    left = (int) (child.getTranslationX() + 0.5f) + child.getLeft() - params.leftMargin - size;
                    right = left + size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
