/*
 * Drives the real service loop from a JUnit entry point through ServiceRunner. It starts and binds
 * the service, points it at a cache file, and queues one DOWNLOAD per URL. It then polls, printing
 * each new broadcast once. It stops when no URL is still queued or downloading and no broadcast
 * has arrived for two seconds.
 */
package com.pririvo.davidbisbal;

import android.content.Intent;
import android.os.Environment;

import com.pririvo.davidbisbal.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs AudioCacheService in its host, Robolectric, on input of one's own:
 * mvn -q test -Dtest=AudioCacheHost -Durls=URL[,URL...] -Dcache=NAME
 * It downloads each URL into the cache under the cache file NAME and prints every broadcast of
 * the service until the downloads and the save that follows are over.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {

    @Test
    public void run() throws Exception {
        // Mounted so the service's storage check lets downloads through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceRunner runner = new ServiceRunner();
        // Thirty minutes, so real downloads over the network are not cut short.
        runner.timeoutMillis = 30 * 60 * 1000;
        AudioCacheService service = runner.start(runner.action("START"));
        service.onBind(runner.action("START"));
        String cache = System.getProperty("cache", "cache.json");
        service.setCurrentFile(cache, true);
        // With urls unset, the split yields one empty string, so one DOWNLOAD with an empty
        // FROM_URI is sent.
        String[] urls = System.getProperty("urls", "").split(",");
        for(String url : urls) {
            runner.start(runner.action("DOWNLOAD").putExtra("com.example.player.extra.FROM_URI", url));
        }
        // Single-element arrays let the lambda update these values, since captured locals must be
        // effectively final.
        long[] lastNews = {System.currentTimeMillis()};
        int[] printed = {0};
        runner.runUntil(() -> {
            // Prints only the broadcasts received since the last poll; each new one resets the
            // quiet timer.
            for(; printed[0] < runner.received.size(); printed[0]++) {
                Intent intent = runner.received.get(printed[0]);
                System.out.println(intent.getAction() + " " + intent.getExtras());
                lastNews[0] = System.currentTimeMillis();
            }
            // Any URL still QUEUED or DOWNLOADING keeps the run going. After that, two quiet
            // seconds must pass so the save can follow.
            for(String url : urls) {
                CacheStatus status = service.getItem(url).getStatus();
                if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) return false;
            }
            // The save and the cache file update follow the last download within moments.
            return System.currentTimeMillis() - lastNews[0] > 2000;
        });
        // Prints the external folder holding the audio and the private path of the cache file.
        System.out.println("Files: " + service.cacheMap.getDirectory() + ", cache file: "
                + runner.app.getFileStreamPath(cache));
    }
}
