/*
 * Adapts a Playlist to RecyclerView rows. getItemCount and getItem read whichever playlist is
 * current, and setPlaylist may swap it or set it to null. onBindViewHolder fills each row from its
 * AudioItem and from a cache lookup. RowHolder finds its three text views once, when the row is
 * inflated. It then forwards taps and context-menu creation to the two listeners given at
 * construction, passing the holder's current adapter position.
 */
package com.mivorio.dev127586.app330167;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * The rows of a screen's playlist, each in the row layout the screen names, with the views
 * R.id.row_title, row_description and row_state. A tap hands the row's position to the screen's
 * TrackClickListener; a long press opens the screen's context menu, which its ContextMenuListener
 * fills. The current track's row is activated, and each row's state tells the cache state of its
 * track in the screen's cache, the map that AudioCacheService keeps for the file
 * "ScreenName_cache.dat".
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackClick(int trackPosition);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackPosition);
    }

    private final Context context;
    private final TrackClickListener trackClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null; the adapter then reports zero rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * notifyDataSetChanged makes RecyclerView rebind every row; without it the visible rows would
     * keep showing the old playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Falls back to the uri when the title is null or empty, so a track with title "" shows
        // its uri.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // Hidden when null or empty so the row does not keep a blank line.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Set to true or false on every bind because a recycled row would otherwise keep the
        // previous row's activated state.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));

        String state = "";
        // The file name depends on the runtime class of context, so passing a different context
        // reads a different cache. When getCache returns null the state stays empty and is hidden.
        AudioCacheMap cache = AudioCacheService.getCache(context.getClass().getSimpleName() + "_cache.dat");
        if (cache != null) {
            CacheItem cacheItem = cache.getItem(item.uri);
            // The resource name is the enum name lower-cased with Locale.ROOT, so the device
            // locale cannot change the letters; a state named FOO looks up cache_state_foo. The
            // string is formatted with progress as its argument.
            int stateText = context.getResources().getIdentifier("cache_state_" + cacheItem.state.name().toLowerCase(Locale.ROOT),
                    "string", context.getPackageName());
            // getIdentifier returns 0 when no such string resource exists, which leaves the state
            // empty.
            if (stateText != 0)
                state = context.getString(stateText, cacheItem.progress);
        }
        holder.state.setText(state);
        holder.state.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION while the row is being removed or the data changed
            // before layout; such taps are dropped.
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                trackClickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same guard as onClick; with no valid position the menu is left unfilled.
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
