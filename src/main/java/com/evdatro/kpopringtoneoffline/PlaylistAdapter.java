package com.evdatro.kpopringtoneoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

/**
 * A row per track of a playlist, from the row layout the screen gives: its title and description,
 * with the current track marked while it plays or is paused, and a remote track's state in the
 * audio cache. A tap is handed to the screen; a long press opens the context menu the screen
 * fills, to which the adapter adds the entries for the track's download and playback.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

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
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean playing = playlist.isCurrent(position) && playlist.playerState != AudioService.PlayerState.Stopped;
        holder.playing.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setActivated(playing);
        CacheItem cached = cacheItem(item);
        int status = cacheStateText(isDownloaded(cached) ? CacheItem.CacheState.DOWNLOADED : cached.state);
        holder.status.setVisibility(item.isCacheable() && status != 0 ? View.VISIBLE : View.GONE);
        if (status != 0) {
            holder.status.setText(status);
        }
    }

    /** The track's entry in the current audio cache index. */
    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheService.CURRENT_FILE);
        return cache != null && item.isCacheable() ? cache.getCacheItem(item.uri) : CacheItem.empty();
    }

    /** A track whose file is in the cache is downloaded, whatever its play state. */
    private static boolean isDownloaded(CacheItem cached) {
        switch (cached.state) {
            case DOWNLOADED:
            case PLAYING:
            case PAUSED:
            case STOPPED:
                return new File(cached.path).exists();
            default:
                return false;
        }
    }

    private static int cacheStateText(CacheItem.CacheState state) {
        switch (state) {
            case QUEUED:
                return R.string.cache_state_queued;
            case DOWNLOADING:
                return R.string.cache_state_downloading;
            case DOWNLOADED:
                return R.string.cache_state_downloaded;
            case CANCELLED:
                return R.string.cache_state_cancelled;
            case ERROR:
                return R.string.cache_state_error;
            default:
                return 0;
        }
    }

    /**
     * The entries the screens handle in onContextItemSelected by group: 11 download and play, 12
     * download, 13 cancel the download, 19 remove the download, for a remote file by its cache
     * state; 14 play, 15 resume, 16 pause, 17 stop and 18 back to the start by the track's play
     * state. The item id is the row.
     */
    private void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        AudioService.PlayerState state = playlist.isCurrent(position) ? playlist.playerState : AudioService.PlayerState.Stopped;
        CacheItem cached = cacheItem(item);
        if (item.isCacheable()) {
            if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (isDownloaded(cached)) {
                menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        if (state == AudioService.PlayerState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (state == AudioService.PlayerState.Stopped) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlayerState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (state != AudioService.PlayerState.Stopped || cached.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_back_to_start);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View playing;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            playing = row.findViewById(R.id.row_playing);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
                addTrackEntries(menu, position);
            }
        }
    }
}
