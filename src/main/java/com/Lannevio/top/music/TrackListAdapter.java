/*
 * Binds a Playlist to RecyclerView rows: the item count, each row's texts and its selected state
 * come from the playlist, which may be swapped or null. Each row's holder is its own click and
 * context-menu listener and forwards the row's current adapter position to the two listeners given
 * at construction, so the caller maps positions back to playlist indexes.
 */
package com.Lannevio.top.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist: a tap plays it, a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Gets the adapter position of the tapped row, which matches the playlist index while the list
     * is unchanged.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    /**
     * Fills the menu being built for the long-pressed row at the given index.
     */
    public interface OnTrackContextMenuListener {
        void buildTrackContextMenu(ContextMenu contextMenu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Package-private and may be null; a null playlist shows no rows.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Every row is rebound, since the new playlist may differ in length and content.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null playlist means onBindViewHolder is never called without one.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds rows itself; parent still supplies
        // the layout params.
        return new TrackViewHolder(this.inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current track's row is selected; a change of current track shows only after
        // rows are rebound, so the caller must notify the adapter.
        holder.itemView.setSelected(this.playlist.isCurrentIndex(position));
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.row_title);
            this.description = view.findViewById(R.id.row_description);
            // The holder serves as both listeners, so nothing is allocated per bind.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, not bind time, so it stays right after inserts; it
            // is RecyclerView.NO_POSITION (-1) while a layout update is pending.
            TrackListAdapter.this.clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is left to the listener, with the same position rules as a tap.
            TrackListAdapter.this.contextMenuListener.buildTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
