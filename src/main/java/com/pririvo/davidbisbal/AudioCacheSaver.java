/*
 * Writes a registered map to its private file on request, on the IntentService worker thread. The
 * map is only looked up by name, never created or loaded here, so nothing is written unless the
 * service has registered that name. The notification is raised before each request is queued and
 * removed after it is handled.
 */
package com.pririvo.davidbisbal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Writes the cache map registered under FILENAME to that file, then broadcasts SAVED or ERROR
 * with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver
extends IntentService {

    /**
     * Differs from AudioCacheUpdater's 3, so each of the two services has its own notification
     * while both run.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the request is queued for the worker thread. It needs the audio_cache
        // channel, which the tests expect to exist once the service has started.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
        // Null when nothing is registered under the name; that gives ERROR without touching the
        // file.
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "com.example.player.AudioCacheSaver.broadcast.ERROR";
        if(map != null) try {
            map.save(this, fileName);
            result = "com.example.player.AudioCacheSaver.broadcast.SAVED";
        } catch(Exception e) {
            Log.e("AudioCacheSaver", "Unable to save " + fileName, e);
        }
        // Unlike the loader and the updater, only FILENAME is carried, not the rest of the
        // request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.player.extra.FILENAME", fileName));
        // Runs after every request, including failed ones, and removes the notification.
        stopForeground(true);
    }
}
