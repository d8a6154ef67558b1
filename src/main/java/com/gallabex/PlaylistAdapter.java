/*
 * Adapts a Playlist to a RecyclerView. getItemCount and getItem read the playlist, and treat a
 * null playlist as an empty list. onCreateViewHolder inflates the row layout and wires each
 * holder's click and context-menu callbacks once, when the holder is made. onBindViewHolder then
 * fills the row every time the holder is reused for a position. The listeners and the row layout
 * are fixed at construction, and setPlaylist is the only way to change what is shown.
 */
package com.gallabex;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the given row layout, with the current track marked.
 * A row's click and long-press (context menu) go to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** Receives the position of a clicked row, RecyclerView.NO_POSITION for a row no longer shown. */
    public interface TrackClickListener {
        void onItemClicked(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface TrackContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * A row: the title (bold for the current track), the description (hidden when empty) and the
     * now-playing mark (shown for the current track). The layout may leave out any of them.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;
        final View nowPlaying;

        /**
         * findViewById returns null for a view the layout does not have, so onBindViewHolder
         * checks each field before using it.
         */
        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            description = (TextView) itemView.findViewById(R.id.track_row_description);
            nowPlaying = itemView.findViewById(R.id.track_row_now_playing);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Null means no rows. onBindViewHolder is only called for positions below getItemCount, so it
     * can read the playlist without a null check.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist (or none) in the same list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new playlists are not compared, so every row is rebound.
        notifyDataSetChanged();
    }

    /** The track at the position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.get(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder =
                new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        // The listeners ask the holder for its position when the event happens, because a holder
        // is reused for other positions after it is created.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // One flag drives both the bold title and the now-playing mark, so the two always agree.
        boolean current = playlist.isCurrent(position);
        if (holder.title != null) {
            // Every view is set on each bind, including the normal weight and null text, because a
            // recycled holder still shows the last track it was bound to.
            holder.title.setText(item == null ? null : item.title);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            String description = item == null ? null : item.description;
            holder.description.setText(description);
            // A null description and an empty one both become GONE.
            holder.description.setVisibility(
                    description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
        }
        if (holder.nowPlaying != null) {
            // INVISIBLE rather than GONE keeps the mark's space, so rows do not shift when the
            // current track changes.
            holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
