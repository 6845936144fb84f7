/*
 * Shows the playlist's tracks in a grid, asks the playlist manager service to load the playlist
 * and reacts to its local broadcasts by filling the grid, or by having the playlist built from
 * resources and saved. A tap resolves the track to a uri and plays it through AudioService; a
 * "url" track not yet in localPaths is downloaded through TrackDownloader, whose listener stores
 * error messages and, through downloadFinished, stores the path and plays it. A long press shows
 * progress dialog 3, reads the file's metadata on a worker thread and posts a Runnable to the main
 * thread. That Runnable fills the info fields, joins them into infoText and rebuilds dialog 2.
 */
package com.elreza.roostersounds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player: a grid of the playlist's sounds. A tap plays a sound, downloading it first where it
 * is a "url" track; a long press shows the track's info.
 */
public class Audioplayer_1589838142_3a3a8a73df extends AppCompatActivity {
    /**
     * The latest message the downloader reported with a no-connection or error code;
     * downloadFinished shows it when a download fails.
     */
    String lastError;
    /**
     * The info fields of dialog 2, set by ItemTrackInfoListener or ItemInfoWithoutTrackInfo before
     * composeInfoText joins the non-empty ones.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Set once the info fields are filled; onCreateDialog builds dialog 2 only when it is true.
     */
    boolean infoLoaded;
    private String infoText;
    /** The track info lookup in progress. */
    private Thread infoLookup;
    /** The local paths of the downloaded "url" tracks, by uri. */
    private final Map<String, String> localPaths = new HashMap<>();
    /**
     * The grid's rows, replaced as a whole on each loaded or expanded broadcast.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Created on the first download and unbound in onDestroy.
     */
    private TrackDownloader trackDownloader;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell is the inflated sound_cell layout, which onBindViewHolder casts to
            // TextView, so that layout's root must be a TextView.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.sound_cell, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            TextView cell = (TextView) holder.itemView;
            cell.setText(item.title);
            // The listeners are set again on every bind because a recycled cell can show a
            // different track.
            cell.setOnClickListener(view -> play(item));
            cell.setOnLongClickListener(view -> {
                showTrackInfo(item);
                // Returning true consumes the long press, so no click fires after it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With no playlist loaded, an empty one named from string resources is made current,
            // and the manager is asked to expand it from four parallel string arrays and then save
            // it under the file name that onCreate loads.
            if (Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                Audioplayer_1589838138_2c179d80a0_PlaylistManager.setLoadedPlaylist(
                        new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
                Intent expand = new Intent(Audioplayer_1589838138_2c179d80a0_PlaylistManager.ACTION_EXPAND, null,
                        context, Audioplayer_1589838138_2c179d80a0_PlaylistManager.class);
                expand.putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expand.putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_filename));
                expand.putExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else if (Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                Toast.makeText(context, getString(R.string.playlist_error,
                        intent.getStringExtra(Audioplayer_1589838138_2c179d80a0_PlaylistManager.EXTRA_STATUS)), Toast.LENGTH_LONG).show();
            } else {
                // The filter admits only LOADED and EXPANDED besides the two cases above, so both
                // refresh the grid from the manager's current playlist.
                tracks.clear();
                tracks.addAll(Audioplayer_1589838138_2c179d80a0_PlaylistManager.getLoadedPlaylist().tracks);
                // The whole list may have changed, so every cell is rebound.
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView grid = findViewById(R.id.sound_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1589838138_2c179d80a0_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the load's reply cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1589838138_2c179d80a0_PlaylistManager.createLoadIntent(this, getString(R.string.playlist_filename)));
    }

    @Override
    protected void onDestroy() {
        // A cancel is sent only while the manager is still loading or expanding.
        if (Audioplayer_1589838138_2c179d80a0_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(Audioplayer_1589838138_2c179d80a0_PlaylistManager.ACTION_CANCEL, null,
                    this, Audioplayer_1589838138_2c179d80a0_PlaylistManager.class));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackDownloader != null) {
            trackDownloader.unbind();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings).setIntent(new Intent(this, SettingsActivity.class));
        return true;
    }

    /** A "raw" track's resource, or a "url" track's downloaded file; null before its download. */
    private Uri soundUri(AudioItem item) {
        if (AudioItem.TYPE_RAW.equals(item.trackType)) {
            return Uri.parse("android.resource://" + getPackageName() + "/raw/" + item.file);
        }
        // "url" tracks are keyed by their uri in item.file; the entry appears only after
        // downloadFinished.
        String path = localPaths.get(item.file);
        return path == null ? null : Uri.fromFile(new File(path));
    }

    void play(AudioItem item) {
        Uri sound = soundUri(item);
        if (sound != null) {
            startService(new Intent(Intent.ACTION_VIEW, sound, this, AudioService.class));
        } else {
            if (trackDownloader == null) {
                trackDownloader = new TrackDownloader(this);
            }
            // Every tap on a track not yet downloaded starts a download; on success
            // downloadFinished calls play again, and soundUri then finds the stored path.
            trackDownloader.download(item.file, new ItemDownloadListener(this, item));
        }
    }

    /** Shows dialog 3 while the track's metadata is read off the main thread, then dialog 2. */
    void showTrackInfo(final AudioItem item) {
        // Dialog 3 is shown first; each of the three outcomes removes it.
        showDialog(3);
        final Uri sound = soundUri(item);
        // A "url" track not yet downloaded has no file to read, so its info is shown at once on
        // the main thread from title and description alone.
        if (sound == null) {
            new ItemInfoWithoutTrackInfo(this, item).run();
            return;
        }
        // The metadata is read off the main thread; the result runs through runOnUiThread because
        // it touches dialogs and fields.
        infoLookup = new Thread(() -> {
            Runnable result;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(this, sound);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // info is null only when artist, album and genre are all missing; the listener
                // then shows empty fields for them.
                TrackInfo info = artist == null && album == null && genre == null ? null : new TrackInfo(artist, album, genre);
                result = () -> new ItemTrackInfoListener(this, item).onTrackInfo(info);
                retriever.release();
            } catch (Exception e) {
                result = new TrackInfoFailed(this);
            }
            runOnUiThread(result);
        });
        infoLookup.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        // Without infoLoaded the request falls through to the default, and no info dialog is
        // built.
        if (id == 2 && infoLoaded) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText).create();
        }
        return super.onCreateDialog(id);
    }

    /** Ends the download of a track: keeps its local path and plays it, or shows why it failed. */
    static void downloadFinished(Audioplayer_1589838142_3a3a8a73df player, AudioItem item, TrackResult result) {
        // The path is kept under the track's uri; with the "autoplay" preference off, it is stored
        // but plays only on a later tap.
        if (result.success) {
            player.localPaths.put(item.file, result.path);
            if (PreferenceManager.getDefaultSharedPreferences(player).getBoolean("autoplay", true)) {
                player.play(item);
            }
        } else {
            // A failed download shows the message last kept by ItemDownloadListener.onStatus.
            Toast.makeText(player, player.lastError, Toast.LENGTH_LONG).show();
        }
    }

    /** Composes dialog 2's text from the info fields that are not empty. */
    static void composeInfoText(Audioplayer_1589838142_3a3a8a73df player) {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {player.infoArtist, player.infoAlbum, player.infoGenre,
                player.infoComment, player.infoDescription}) {
            if (!TextUtils.isEmpty(field)) {
                // A newline goes only between kept fields; artist "A", album "", genre "G",
                // comment "", description "D" gives "A\nG\nD".
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        player.infoText = text.toString();
    }

    /** Ends the track info lookup in progress. */
    static void endInfoLookup(Audioplayer_1589838142_3a3a8a73df player) {
        player.infoLookup = null;
    }

    /** Drops an earlier dialog 2, so that showDialog(2) builds it anew. */
    static void removeInfoDialog(Audioplayer_1589838142_3a3a8a73df player) {
        // showDialog keeps a dialog per id once built, so without removal showDialog(2) would show
        // the previous track's text.
        player.removeDialog(2);
    }

    static final class ItemDownloadListener implements TrackDownloader.DownloadListener {
        final Audioplayer_1589838142_3a3a8a73df player;
        final AudioItem item;

        ItemDownloadListener(Audioplayer_1589838142_3a3a8a73df player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onComplete(TrackResult result) {
            // Called by the downloader with the outcome of this item's download.
            downloadFinished(player, item, result);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only the messages for the no-connection and error codes are kept in lastError.
            // Messages for all other codes are dropped.
            if(code == TrackDownloader.STATUS_NO_CONNECTION || code == TrackDownloader.STATUS_ERROR)
                player.lastError = message;
        }
    }

    static final class ItemTrackInfoListener implements TrackInfoListener {
        final Audioplayer_1589838142_3a3a8a73df player;
        final AudioItem item;

        ItemTrackInfoListener(Audioplayer_1589838142_3a3a8a73df player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog goes first, so only the info dialog stays on screen.
            player.removeDialog(3);
            endInfoLookup(player);
            player.infoTitle = item.title;
            if(info != null) {
                player.infoArtist = info.artist;
                player.infoAlbum = info.album;
                player.infoGenre = info.genre;
            } else {
                // Empty strings make composeInfoText skip these fields.
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoGenre = "";
            }
            // The comment is never filled from metadata, so it always drops out of the text.
            player.infoComment = "";
            player.infoDescription = item.description;
            composeInfoText(player);
            // infoLoaded and infoText are set before showDialog(2), because onCreateDialog reads
            // both when it rebuilds dialog 2.
            player.infoLoaded = true;
            removeInfoDialog(player);
            player.showDialog(2);
        }
    }

    static final class ItemInfoWithoutTrackInfo implements Runnable {
        final Audioplayer_1589838142_3a3a8a73df player;
        final AudioItem item;

        ItemInfoWithoutTrackInfo(Audioplayer_1589838142_3a3a8a73df player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            player.removeDialog(3);
            endInfoLookup(player);
            // The old dialog 2 is dropped here, before the fields change, which ends the same way
            // as in ItemTrackInfoListener.
            removeInfoDialog(player);
            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
            player.infoComment = "";
            player.infoDescription = item.description;
            composeInfoText(player);
            player.infoLoaded = true;
            player.showDialog(2);
        }
    }

    /**
     * Leaves the info fields and dialog 2 as they were, so the last shown info is not replaced.
     */
    static final class TrackInfoFailed implements Runnable {
        final Audioplayer_1589838142_3a3a8a73df player;

        TrackInfoFailed(Audioplayer_1589838142_3a3a8a73df player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed and a message is shown in place of the info dialog.
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
