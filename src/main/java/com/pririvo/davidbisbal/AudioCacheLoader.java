/*
 * Runs as a queued background job that turns a private cache file into a registered map, so the
 * service can pick it up by name. Each request is handled on the IntentService worker thread, one
 * at a time. The outcome goes out as a single local broadcast, so a waiting receiver always hears
 * back.
 */
package com.pririvo.davidbisbal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and broadcasts
 * LOADED; FILE_NOT_FOUND or ERROR otherwise. Every broadcast carries the request's extras, so
 * FILENAME and MERGE_AND_DELETE travel on.
 */
public class AudioCacheLoader
extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
        String result;
        // If either check fails, the file is never opened. Only when the name passes isNotFound
        // and exists on disk is it parsed.
        if(AudioCacheService.isNotFound(this, fileName) || !getFileStreamPath(fileName).exists()) {
            result = "com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else try {
            // registerCache runs only after load returns a complete map, so a failed read leaves
            // nothing registered under the name.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "com.example.player.AudioCacheLoader.broadcast.LOADED";
        } catch(Exception e) {
            Log.e("AudioCacheLoader", "Unable to load " + fileName, e);
            result = "com.example.player.AudioCacheLoader.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
