package com.elreza.roostersounds;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the sound that its intent's data names, and keeps the playlist that the playlist managers
 * hand it as the current one.
 */
public class AudioService extends Service {
    private static volatile Playlist playlist;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MediaPlayer player = MediaPlayer.create(this, intent.getData());
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
