package com.ixlerel.dev14664.app790259;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen: one per playlist item, from the screen's row layout (row_title,
 * row_description, row_status). The status shows the row's playback state (the playlist's, which
 * mirrors the service) and its download state (the shared download cache's). A tap plays the row
 * through OnRowClickListener; a long press opens the row's context menu: the screen's own entries,
 * then the cache and playback entries (groups 11 to 19, item id = row) that the item's state
 * allows. While the list is on screen, the rows are redrawn on each status change of a cache
 * entry (AudioCacheService's STATUS_CHANGE broadcast).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives getAdapterPosition(), which is RecyclerView.NO_POSITION (-1) when the tapped row is
     * no longer bound, so implementations must check the position.
     */
    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    /**
     * Called before the adapter adds its own entries, so the screen's entries come first in the
     * menu.
     */
    public interface OnContextMenuPopulator {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /** The cache index all player screens share (AudioCacheService.setCurrentCache). */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final OnRowClickListener rowClickListener;
    private final OnContextMenuPopulator contextMenuPopulator;
    private final int rowLayout;
    private Playlist playlist;
    /**
     * The broadcast's contents are ignored and every row is redrawn, because any row's cache entry
     * may have changed.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            notifyDataSetChanged();
        }
    };

    /**
     * The status receiver is registered while the RecyclerView that holds this adapter is in a
     * window, so a closed screen's rows are not kept.
     */
    private final View.OnAttachStateChangeListener windowListener =
            new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(final View view) {
            // This action must stay equal to the one AudioCacheService broadcasts, or rows stop
            // refreshing.
            final IntentFilter intentFilter =
                    new IntentFilter("com.ixlerel.dev14664.app790259.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, intentFilter);
        }

        @Override
        public void onViewDetachedFromWindow(final View view) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
        }
    };

    public PlaylistAdapter(final Context context, final OnRowClickListener rowClickListener,
            final OnContextMenuPopulator contextMenuPopulator, final Playlist playlist, final int rowLayout) {
        this.context = context;
        this.rowClickListener = rowClickListener;
        this.contextMenuPopulator = contextMenuPopulator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(windowListener);
        // A RecyclerView that is already in a window sends no attach callback, so the receiver is
        // registered here instead.
        if (recyclerView.isAttachedToWindow()) {
            windowListener.onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        // Once removed, this listener would never hear a later detach, so the receiver is
        // unregistered now.
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        windowListener.onViewDetachedFromWindow(recyclerView);
    }

    /** The item of the row, null when there is none. */
    public AudioItem getItem(final int position) {
        // With no playlist there are no rows, and every position maps to null.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        // An empty or missing title falls back to the URI; a row with no item shows nothing.
        holder.title.setText(title != null && title.length() > 0 ? title : item != null ? item.uri : "");
        holder.description.setText(item != null && item.description != null ? item.description : "");
        // 0 means the row has no status, and the status text is left empty.
        int status = 0;
        CacheItem.CacheState state = rowState(item, position);
        if (state == CacheItem.CacheState.PLAYING) {
            status = R.string.row_status_playing;
        } else if (state == CacheItem.CacheState.PAUSED) {
            status = R.string.row_status_paused;
        } else if (state == CacheItem.CacheState.QUEUED) {
            status = R.string.row_status_queued;
        } else if (state == CacheItem.CacheState.DOWNLOADING) {
            status = R.string.row_status_downloading;
        } else if (item != null && isDownloaded(cacheItem(item.uri))) {
            status = R.string.row_status_downloaded;
        }
        holder.status.setText(status != 0 ? context.getString(status) : "");
    }

    /**
     * PLAYING or PAUSED for the playlist's current row while the service plays or pauses it
     * (Playlist.playbackState mirrors the service), otherwise the row's cache state (NONE when it
     * has no cache entry); STREAMING counts as PLAYING.
     */
    private CacheItem.CacheState rowState(final AudioItem item, final int position) {
        // Only the current row takes the service's playback state. Preparing is shown as playing
        // so the row does not flicker between states.
        if (playlist != null && playlist.isCurrentIndex(position) && playlist.playbackState != null) {
            switch (playlist.playbackState) {
                case Playing:
                case Preparing:
                    return CacheItem.CacheState.PLAYING;
                case Paused:
                    return CacheItem.CacheState.PAUSED;
                default:
                    break;
            }
        }
        CacheItem cacheItem = item != null ? cacheItem(item.uri) : null;
        if (cacheItem == null) {
            return CacheItem.CacheState.NONE;
        }
        // A streaming entry is playing from the row's point of view, and it gets the same text and
        // menu entries.
        return cacheItem.state == CacheItem.CacheState.STREAMING ? CacheItem.CacheState.PLAYING : cacheItem.state;
    }

    private static boolean isDownloaded(final CacheItem cacheItem) {
        return cacheItem != null && cacheItem.downloaded;
    }

    private static CacheItem cacheItem(final String uri) {
        // This always reads the shared index, whichever index a screen made current.
        AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
        return cache != null && uri != null && cache.hasEntry(uri) ? cache.getItem(uri) : null;
    }

    /**
     * Adds the cache and playback entries: pause, resume or play by the row's playback state, stop
     * for a playing or paused row, back-to-the-start for one that is playing, paused or has a saved
     * position, download (and play) or cancel for a remote file, and delete for a downloaded one.
     */
    private void addCacheAndPlaybackItems(final ContextMenu menu, final int position) {
        AudioItem item = getItem(position);
        // A stale position (NO_POSITION) or a null playlist adds no entries.
        if (item == null) {
            return;
        }
        CacheItem cacheItem = cacheItem(item.uri);
        CacheItem.CacheState state = rowState(item, position);
        boolean playing = state == CacheItem.CacheState.PLAYING;
        // The menu handler matches on the group ids 11 to 19 and reads the row from the item id,
        // so keep these pairs in step with it.
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (state == CacheItem.CacheState.PAUSED) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (playing || state == CacheItem.CacheState.PAUSED) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart is also offered to a stopped row that has a saved position.
        if (playing || state == CacheItem.CacheState.PAUSED || cacheItem != null && cacheItem.position > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        // Live streams have no file to keep, so they are never offered download entries.
        if (item.isDownloadable() && !item.playerType.isLiveStream()) {
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (!isDownloaded(cacheItem)) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        if (isDownloaded(cacheItem)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            status = (TextView) view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // The position may be NO_POSITION during removal animations.
            rowClickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                final ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Screen entries first, then the cache and playback entries.
            contextMenuPopulator.populateContextMenu(menu, position);
            addCacheAndPlaybackItems(menu, position);
        }
    }
}
