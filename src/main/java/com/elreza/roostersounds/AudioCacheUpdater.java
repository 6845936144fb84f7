package com.elreza.roostersounds;

import android.app.IntentService;
import android.content.Intent;

import com.elreza.roostersounds.CacheItem.CacheItemStatus;

import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: marks the uri (KEY) as cached at
 * PATH, saves the file and replies SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elreza.roostersounds.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.elreza.roostersounds.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                map = AudioCacheMap.read(this, filename);
            }
            map.setTargetPath(uri, intent.getStringExtra("com.elreza.roostersounds.extra.PATH"));
            map.setFlag(uri, true);
            map.setStatus(uri, CacheItemStatus.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheLoader.reply(this, "com.elreza.roostersounds.AudioCacheUpdater.broadcast." + result, intent);
    }
}
