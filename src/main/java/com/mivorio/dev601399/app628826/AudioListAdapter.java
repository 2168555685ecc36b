/*
 * Binds a Playlist to RecyclerView rows and sends row input back to the screen. The adapter holds
 * one Playlist reference, which setPlaylist swaps with a full refresh; with a null playlist there
 * are no rows. RowHolder is an inner class, so each holder reads the adapter's listeners, playlist
 * and itemEntries flag at the moment of a tap or long press, not when the holder was created. The
 * screen's ContextMenuListener always runs first, so its entries come before the ones
 * addItemEntries adds.
 */
package com.mivorio.dev601399.app628826;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title and description in the screen's row layout
 * (android.R.id.text1 and text2), the current track's row activated. A tap goes to the
 * ItemClickListener; a long press opens the row's context menu, built by the ContextMenuListener
 * and completed here with the playback and download entries that the screens' onContextItemSelected
 * handles (group = action, item id = position).
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        /** Row tapped; a negative position (a row no longer bound) is to be ignored. */
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row; the layout needs TextViews with ids android.R.id.text1 and text2, or
     * RowHolder's fields end up null.
     */
    private final int rowLayoutRes;
    private Playlist playlist;
    /**
     * Whether the screen handles the entries of groups 11 to 19; a screen without downloads and
     * playback entries turns them off.
     */
    boolean itemEntries = true;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the new list may differ in size and order and no per-row changes
        // are computed.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null when there is none.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check is needed here: RecyclerView binds only positions below getItemCount,
        // which is 0 without a playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The highlight moves only when rows are rebound, for example after notifyDataSetChanged.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Groups 11 to 19 as the screens handle them: download and play (11), download (12), cancel
     * download (13) and delete the download (19) for downloadable items (remote files, never a live
     * stream);
     * play (14) for every row; pause (16) and stop (17) for the current track; restart (18).
     */
    void addItemEntries(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }
        if (item.isDownloadable()) {
            // All entries use order 0, so they appear in the order they are added.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        // Uses the same test that activates the row in onBindViewHolder, so pause and stop appear
        // exactly on the highlighted row.
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_restart);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            // Each holder registers itself once per created view. Recycled views keep these
            // listeners, and getAdapterPosition keeps them pointing at the row currently bound.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row is being
            // removed or before layout catches up, which is why ItemClickListener must ignore
            // negative positions.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // menuListener gets the same raw position, which can be negative just as a tap's can.
            menuListener.onCreateItemContextMenu(menu, position);
            // Read on each long press, so a change to itemEntries takes effect without rebinding
            // any rows.
            if (itemEntries) {
                addItemEntries(menu, position);
            }
        }
    }
}
