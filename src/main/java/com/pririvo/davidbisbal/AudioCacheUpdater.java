/*
 * Records a finished download in a cache file, even when no map is registered for it. It prefers
 * the live registered map, so the service sees the change at once. Otherwise it reads the file, or
 * starts an empty map, and saves that. Requests run one at a time on the worker thread, under a
 * foreground notification raised in onStartCommand.
 */
package com.pririvo.davidbisbal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Action SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME,
 * through the map registered under that name or else the one read from the file, then broadcasts
 * SAVED or ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater
extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // It reads AUDIO_CACHE_FILENAME, not the FILENAME that the loader and the saver use.
        final String fileName = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.player.extra.KEY");
        String result = "com.example.player.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if(map == null) {
                // A map read or created here is not registered, so the change survives only in the
                // saved file.
                map = getFileStreamPath(fileName).exists() ? AudioCacheMap.load(this, fileName) : new AudioCacheMap(null);
            }
            // The path is set before the flag. Both setters create the entry if the key is new, so
            // a key missing from the file is added.
            map.setFilePath(key, intent.getStringExtra("com.example.player.extra.PATH"));
            map.setDownloaded(key, true);
            // The whole map is written, so every other entry it holds is saved as well.
            map.save(this, fileName);
            result = "com.example.player.AudioCacheUpdater.broadcast.SAVED";
        } catch(Exception e) {
            Log.e("AudioCacheUpdater", "Unable to record " + key + " in " + fileName, e);
        }
        // The full request, including KEY and PATH, comes back with SAVED or ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
        stopForeground(true);
    }
}
