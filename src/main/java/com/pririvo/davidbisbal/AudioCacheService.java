/*
 * Keeps an in-memory cache of downloaded audio files, keyed by source URI, and coordinates the
 * helper services that download files, save and load the cache, and update entries after a
 * download. Requests arrive as action intents in onStartCommand or as calls from bound clients,
 * and each helper reports back through a local broadcast handled by one of the four inner
 * receivers. Those receivers and the public methods share a few pieces of state: the active
 * cacheMap, currentFileName, the static registry, the pendingFiles set and activeCount. While
 * activeCount is above zero the service stays in the foreground; when it drops to zero, unsaved
 * changes are saved and the notification is removed. onCreate must run before any broadcast is
 * sent, because it creates broadcastManager and registers the receivers.
 */
package com.pririvo.davidbisbal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.pririvo.davidbisbal.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as a started service that reacts to action intents and as a bound service reached through
 * LocalBinder. All outcomes are reported as local broadcasts whose actions begin with the
 * AudioCache broadcast prefix.
 */
public class AudioCacheService
extends Service
implements AudioCacheController {

    /**
     * Static and shared by every instance, so a map stays reachable by its file name after the
     * service that made it is gone. Helper services that receive only a FILENAME extra can find
     * the map through getCacheMap. It stays null until the first registration.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * A null or empty name is ignored. A null cache removes the entry, so this method both
     * registers and unregisters. Example: registerCache("a", m) then registerCache("a", null)
     * leaves getCacheMap("a") returning null. Both branches avoid passing null to
     * ConcurrentHashMap, which rejects null keys and values.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            /* --- Save cache reference ------ */
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Name of the cache file whose map is active in cacheMap; it stays empty until setCurrentFile
     * runs. It is stamped on every download this service starts, and FileDownloaderReceiver
     * compares against it to tell those downloads from outside ones.
     */
    String currentFileName = "";
    /**
     * A load waiting for the running save to finish. Each saver outcome for the current save
     * starts it and then clears it, and startLoading clears it when called for the same name.
     */
    private String queuedFileName = "";
    /**
     * File currently being saved. startSaving refuses a second save of the same name until a saver
     * reply clears this field. It is reset to "" when the saver receiver is registered and again
     * on destroy.
     */
    private String savingFileName;
    /**
     * File currently being loaded. startLoading ignores a repeat request for this name until a
     * loader reply clears it.
     */
    private String loadingFileName;

    /**
     * Set only when the saver confirms a save, and then set to that save's start time rather than
     * its end time.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change and by each completed load. It is compared with lastSaveTime
     * to decide whether anything is unsaved.
     */
    private long lastChangeTime;
    /**
     * Recorded just before the saver starts and copied into lastSaveTime on SAVED. Example: a
     * change at 100, a save starting at 150, a change at 170 and then SAVED leave 170 > 150, so
     * the data still counts as unsaved.
     */
    private long saveStartTime;

    /**
     * The active map. Package-private and replaced by setCurrentFile and by merge loads; set to
     * null on destroy.
     */
    AudioCacheMap cacheMap;

    /**
     * URIs with a download in flight. It is kept as null rather than an empty set, so every reader
     * checks for null first. The isPending checks against it keep a download from being counted
     * twice in activeCount.
     */
    private Set<String> pendingFiles;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. This lets
     * onCreate and onDestroy test the field before registering or unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Assigned in onCreate. The listeners built in the constructor send through it, so they must
     * not fire before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update rewrites the same notification rather than
     * building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download requests holding the service in the foreground. It is clamped at 0.
     * Reaching 0 triggers saveIfChanged and stopForeground(true).
     */
    private int activeCount;

    /**
     * Both listeners are created here so that every map this service creates or adopts can be
     * given the same instances. mapListener is built first because the AudioCacheMap constructor
     * takes it.
     */
    public AudioCacheService() {
        super();

        mapListener = new AudioCacheMap.MapListener() {
            @Override
            public final void onFileDeleted(String fileName, String path, boolean success) {
                // A successful delete is reported as a DELETED broadcast. A failure is reported as
                // an ERROR broadcast whose message names the path. getString needs the service
                // context, which is available by the time a delete reports back.
                if(success) {
                    broadcastDeleted(fileName, path);
                } else {
                    broadcastFileError(fileName, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

        // This map receives mapListener but not statusListener. onCreate attaches statusListener,
        // and replaces the map first if it is null or the shared default map.
        cacheMap = new AudioCacheMap(mapListener);


        // Every status change in a map using this listener does three things. It stamps
        // lastChangeTime, so hasPendingChanges reports unsaved data. It emits STATUS_CHANGE. It
        // then forwards the change to the client registered through setStatusListener, if there is
        // one.
        statusListener = new CacheStatusListener() {
            @Override
            public final void setItemStatus(String fileName, CacheStatus status) {
                /* Remember the latest change */
                lastChangeTime = System.currentTimeMillis();
                /* Notify */
                Intent intent = new Intent();
                intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The enum is sent by its name() string, so receivers can turn it back with
                // CacheStatus.valueOf.
                intent.putExtra("com.example.player.extra.STATUS", status.name());
                intent.putExtra("com.example.player.extra.FILE", fileName);
                broadcastManager.sendBroadcast(intent);
                /* Forward to external listener */
                if(externalListener != null) {
                    externalListener.setItemStatus(fileName, status);
                }
            }
        };
    }

    /* external status listener */
    private CacheStatusListener externalListener;
    /* used to read the not found flag from shared preferences */
    static boolean isNotFound(Context context, String fileName) {
        if(fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) return prefs.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }
    /* used to look up an active AudioCacheMap by file name */
    public static AudioCacheMap getCacheMap(String fileName) {
        if(fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(fileName);
        }
        return null;
    }

    /**
     * Called when the last active download ends and on destroy. No save starts unless a change is
     * newer than the start of the last confirmed save.
     */
    private void saveIfChanged() {
        if(hasPendingChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * The map is registered under fileName before the saver starts, because AudioCacheSaver
     * receives only the name and must look the map up. A request for the name already being saved
     * returns without effect. Null or empty names and a null map are ignored.
     * ContextCompat.startForegroundService uses startForegroundService on Android O and later, and
     * startService before that.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if(fileName != null && fileName.length() > 0 && map != null) {
            if(fileName.equals(savingFileName)) return;
            Intent intent = new Intent(this, AudioCacheSaver.class);
            /* Make sure that the required information is stored in the registry */
            registerCache(fileName, map);
            /* Forward filename to intent */
            intent.putExtra("com.example.player.extra.FILENAME", fileName);
            /* Start the saver service */
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /* used to mark a file as not found in shared preferences */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private boolean hasPendingChanges() {
        // Strictly greater, so equal timestamps count as saved. lastSaveTime is the start of the
        // last confirmed save, so changes made while it ran still count as unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on Android O and later.
     * Ongoing and only-alert-once keep repeated progress updates from alerting the user again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily. Adding a URI that is already pending changes nothing.
     */
    private void addPending(String path) {
        if(pendingFiles == null) pendingFiles = new ArraySet<>();
        pendingFiles.add(path);
    }



    /* Collection change listener: */
    private AudioCacheMap.MapListener mapListener;
    /**
     * Attached to every map this service activates. onDestroy detaches it so a map left in the
     * static registry no longer calls into a destroyed service.
     */
    private CacheStatusListener statusListener;
    /**
     * Handles the three outcomes reported by AudioCacheSaver. Each branch acts only on a reply for
     * savingFileName, clears that field and then starts a queued load. Only SAVED advances
     * lastSaveTime, so after a cancelled or failed save the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Replies for any other file than the current save are stale and ignored.
                // lastSaveTime is only updated on a successful save, to the time it started.
                if(fileName != null && fileName.equals(savingFileName)) {
                    /* Remember the latest save event */
                    lastSaveTime = saveStartTime;
                    /* Notify */
                    Intent result = new Intent();
                    result.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.example.player.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(result);
                    /* Unset save indicator and start a queued load */
                    savingFileName = "";
                    // savingFileName is cleared before the queued load starts, so a save of the
                    // same name is no longer blocked once loading begins.
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // A cancelled save is reported with the same CANCELLED action and FILENAME extra
                // used for a cancelled load.
                if(fileName != null && fileName.equals(savingFileName)) {
                    /* Notify */
                    broadcastCancelled(fileName);
                    /* Unset save indicator and start a queued load */
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // A failed save is reported through broadcastError, which sends an empty FILE
                // extra and no message.
                if(fileName != null && fileName.equals(savingFileName)) {
                    /* Notify */
                    broadcastError();
                    /* Unset save indicator and start a queued load */
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A LOADED reply with MERGE_AND_DELETE set brings
     * another file's cache into the current one and then removes that file. A plain LOADED reply
     * activates the map for currentFileName. Merge replies never report errors; plain ones report
     * errors only when they match loadingFileName.
     */
    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    boolean merged = false;
                    // The merge runs only for a file other than currentFileName whose map is in
                    // the registry. If either condition fails, nothing changes and nothing is
                    // broadcast.
                    if(intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                        if(!fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if(map != null) {
                                /* Make sure the cache map uses the proper listeners: */
                                map.listener = mapListener;
                                map.statusListener = statusListener;
                                /* Merge current cache into map: */
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                /* Activate current cache: */
                                cacheMap = map;
                                // When currentFileName is empty, registerCache ignores this call
                                // and the adopted map is not registered under any name.
                                registerCache(currentFileName, cacheMap);
                                /* DELETE FILE: */
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                // The source file is deleted asynchronously from the app's private
                                // files directory. The callback ignores the outcome, so a failed
                                // delete is not reported.
                                if (file.exists()) new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    }).execute(path);
                                /* Mark as not found in shared preferences */
                                markNotFound(AudioCacheService.this, fileName);
                                /* Remove from registry */
                                cacheRegistry.remove(fileName);
                                merged = true;
                            }
                        }
                        // The change stamp makes the merged content count as unsaved, so the next
                        // saveIfChanged writes it under the current name.
                        if(merged) {
                            /* Remember the latest change */
                            lastChangeTime = System.currentTimeMillis();
                            /* Notify  */
                            broadcastLoaded(fileName);
                        }
                    } else if(fileName.equals(currentFileName)) {
                        /* Forward fileName to cache map: */
                            setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        /* Remember the latest change */
                        lastChangeTime = System.currentTimeMillis();
                        /* Notify  */
                        broadcastLoaded(fileName);
                        // Cleared last, so a later startLoading for the same name is accepted
                        // again. Unlike the cancel and error branches, this branch does not
                        // compare against loadingFileName.
                        loadingFileName = "";
                    }
                }
            } else if("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Only the load currently being tracked is reported as cancelled; replies for any
                // other file are ignored.
                if(fileName != null && fileName.equals(loadingFileName)) {
                    /* Notify */
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // For a merge request a missing file only records the not-found flag, with no
                // error broadcast. For a plain load it is reported as a generic error, but only
                // when it matches loadingFileName.
                if(intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if(fileName != null && fileName.equals(loadingFileName)) {
                    /* Notify */
                    broadcastError();
                    loadingFileName = "";
                }
            } else if("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Errors from merge loads are dropped. Plain load errors are reported only for the
                // tracked file.
                if(!intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    if(fileName != null && fileName.equals(loadingFileName)) {
                        /* Notify */
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts after each of
     * this service's own downloads finish. activeCount and pendingFiles change only for keys that
     * are still pending.
     */
    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.player.extra.KEY");
                if(key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.example.player.extra.PATH");
                    /* The downloaded file may have to be played: */
                    if(intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        // A cancelled PendingIntent throws CanceledException, which is caught
                        // here, so autoplay is simply skipped.
                        if (autoplayIntent != null) try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    // Own downloads are normally removed from pendingFiles when the downloader
                    // reports DOWNLOADED. For those, this reply repeats only the DOWNLOADED
                    // broadcast and leaves the count alone.
                    if(isPending(key)) {
                        /* Remove from pending files */
                        if(pendingFiles != null) {
                            pendingFiles.remove(key);
                            if(pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        /* Notify */
                        broadcastDownloaded(key, path);
                        /*  Adjust service lifetime (active downloads) */
                        activeCount--;
                        // Clamping keeps a surplus reply from driving the count below zero.
                        // stopForeground(true) also removes the download notification.
                        if(activeCount <= 0) {
                            activeCount = 0;
                            // Save pending changes
                            saveIfChanged();
                            // Stop the service in foreground
                            stopForeground(true);
                        }
                    } else {
                        /* Notify */
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.player.extra.KEY");
                if(key != null && key.length() > 0) {
                    // A cancelled update releases its share of activeCount if still pending. No
                    // broadcast is sent for it.
                    if(isPending(key)) {
                        /* Remove from pending files */
                        if(pendingFiles != null) {
                            pendingFiles.remove(key);
                            if(pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        /*  Adjust service lifetime (active downloads) */
                        activeCount--;
                        if(activeCount <= 0) {
                            activeCount = 0;
                            // Save pending changes
                            saveIfChanged();
                            // Stop the service in foreground
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.player.extra.KEY");
                if(key != null && key.length() > 0) {
                    // A failed update is handled like a cancelled one: the pending entry and its
                    // count are released, with no broadcast.
                    if(isPending(key)) {
                        /* Remove from pending files */
                        if(pendingFiles != null) {
                            pendingFiles.remove(key);
                            if(pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        /*  Adjust service lifetime (active downloads) */
                        activeCount--;
                        if(activeCount <= 0) {
                            activeCount = 0;
                            // Save pending changes
                            saveIfChanged();
                            // Stop the service in foreground
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from FileDownloader. A download is internal when its AUDIO_CACHE_FILENAME
     * extra equals currentFileName, as it does for downloads started by startDownload under the
     * same current file. External downloads are handled only if their URI already has an entry in
     * the active map.
     */
    public class FileDownloaderReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            /* Check if the download was initiated from this class: */
            boolean external = true;
            final String fileName = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // Example: with currentFileName "lib", an extra of "lib" is internal. An extra that is
            // null or "other" is external, which includes a download started before the current
            // file changed.
            if(fileName != null && fileName.equals(currentFileName)) {
                external = false;
            }
            /* DOWNLOAD STARTED: */
            if("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // The status change also fires statusListener, so starting a download counts
                    // as an unsaved change.
                    if(!external || cacheMap.contains(fromUri)) {
                        final String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        /* Set downloading indicators: */
                        cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        // Also covers downloads not started through startDownload, so later
                        // completion handling can find them pending; those are counted here, as
                        // their completion lowers activeCount.
                        if(!isPending(fromUri)) activeCount++;
                        addPending(fromUri);
                        /* Notify */
                        Intent result = new Intent();
                        // The DOWNLOADING broadcast passes the source URI and target path on to
                        // this service's own listeners.
                        result.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.example.player.extra.FROM_URI", fromUri);
                        result.putExtra("com.example.player.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(result);
                    }
                }
            }
            /* DOWNLOAD COMPLETED: */
            if("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(!external || cacheMap.contains(key)) {
                        final String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        /* Mark as downloaded: */
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
                        /* Autoplay download: */
                        if(intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                        // Internal downloads were counted by startDownload, so they always release
                        // a count. External ones release a count only if their DOWNLOADING
                        // broadcast added them to pendingFiles. Example: an external download
                        // whose DOWNLOADING broadcast never arrived leaves activeCount unchanged.
                        boolean counted = external ? isPending(key) : true;
                        /* Unset downloading and pending flags */
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        /* Notify */
                        broadcastDownloaded(key, path);
                        /*  Adjust service lifetime (active downloads) */
                        if (counted) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                /* Save pending changes */
                                saveIfChanged();
                                /* Stop the service in foreground */
                                stopForeground(true);
                            }
                        }
                    }
                    // After an internal download the entry is also updated through
                    // AudioCacheUpdater, which runs as a separate service. It needs a non-empty
                    // file name, key and path, and replies to AudioCacheUpdaterReceiver.
                    if(!external) {
                        /* Start updating the cache map */
                        final String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        if(fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            final Intent updaterIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            /* Forward extra parameters from the downloader's broadcast */
                            updaterIntent.putExtras(intent.getExtras());
                            /* Set the filename and URL */
                            updaterIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.example.player.extra.KEY", key);
                            updaterIntent.putExtra("com.example.player.extra.PATH", path);
                            /* This will start the updater - and the service itself if necessary */
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else
            /* PROGRESS NOTIFICATION: */
            if("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(!external || cacheMap.contains(fromUri)) {
                        final long current = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                        final long max = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                        String title = "";
                        final String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        if(toPath != null) {
                            title = toPath;
                            int idx = title.lastIndexOf('/');
                            if (idx < 0) idx = title.lastIndexOf('\\');
                            if (idx >= 0) title = title.substring(idx + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) max, (int) current, false)
                                .build();
                        // This is the id passed to startForeground, so progress updates replace
                        // the foreground notification itself.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else
            /* DOWNLOAD CANCELLED: */
            if("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(!external || cacheMap.contains(fromUri)) {
                        /* Mark as cancelled: */
                        cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
                        // The same counting rule applies as for completed downloads. An uncounted
                        // external download keeps its status change and nothing else.
                        boolean counted = external ? isPending(fromUri) : true;
                        if(counted) {
                            /* Unset downloading and pending flags */
                            if(pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if(pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            /*  Adjust service lifetime (active downloads): */
                            activeCount--;
                            if(activeCount <= 0) {
                                activeCount = 0;
                                /* Save pending changes: */
                                saveIfChanged();
                                /* Stop the service in foreground: */
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else
            /* DOWNLOAD INTERRUPTED: */
            if("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(!external || cacheMap.contains(fromUri)) {
                        /* Mark as failed */
                        cacheMap.setStatus(fromUri, CacheStatus.ERROR);
                        final String explicitError = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is sent in the ERROR_MESSAGE extra in
                        // place of the generic error broadcast.
                        if(explicitError != null && explicitError.length() > 0) {
                            /* Notify */
                            Intent result = new Intent();
                            result.setAction("com.example.player.AudioCache.broadcast.ERROR");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra("com.example.player.extra.ERROR_MESSAGE", explicitError);
                            result.putExtra("com.example.player.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(result);
                        } else {
                            /* Notify */
                            broadcastError();
                        }
                        // The same counting rule applies as for completed and cancelled downloads.
                        boolean counted = external ? isPending(fromUri) : true;
                        if(counted) {
                            /* Unset downloading and pending flags: */
                            if(pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if(pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            /*  Adjust service lifetime (active downloads): */
                            activeCount--;
                            if(activeCount <= 0) {
                                activeCount = 0;
                                /* Save pending changes: */
                                saveIfChanged();
                                /* Stop the service in foreground: */
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A new LocalBinder is returned on every bind, and it gives clients direct access to this
     * instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * broadcastManager is created first because every receiver registration below uses it. The
     * low-importance, secret-on-lockscreen channel is created on Android O and later, before any
     * notification is posted to it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        /* --- Create a broadcast manager and an optional notification channel (Android O) and notification manager -------- */
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        /* Instantiate/forward listeners to the cache map: */
        if(cacheMap == null || cacheMap == AudioCacheMap.defaultMap) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        /* Saving changes receiver */
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Clearing the name at registration keeps a leftover value from blocking the first
            // startSaving.
            savingFileName = "";
        }
        /* Loading changes receiver */
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Clearing the name at registration keeps a leftover value from blocking the first
            // startLoading.
            loadingFileName = "";
        }
        /* Downloaded file updates */
        if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * The receivers are unregistered before the final save, so the saver's reply no longer reaches
     * this instance. startSaving registers the map, so the saver can still find it. The listeners
     * are then detached because the registry can keep the map alive after the service is gone.
     */
    @Override
    public void onDestroy() {
        /* Unregister receivers: */
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        /* Save pending changes: */
        saveIfChanged();
        /* Remove listeners: */
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.example.player.AudioCache.action.START")) {
        } else
        if(action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName. If both are empty, startSaving
            // ignores the request.
            if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when no change is newer than the last
            // confirmed save. Example: lastChangeTime 100 and lastSaveTime 100 give no save.
            if(!intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(filename);
            }
        } else
        if(action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // A LOAD_CACHE request uses the same fallback to currentFileName as SAVE_CACHE.
            startLoading(filename);
        } else
        if(action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
        } else
        if(action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            /* Read download parameters, including the optional autoplay intent: */
            String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            // The extras are passed straight through to startDownload; a missing AUTOPLAY_INTENT
            // arrives as null.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else
        if(action.equals("com.example.player.AudioCache.action.DELETE")) {
            // DELETE removes the downloaded file for the FROM_URI extra through deleteCachedFile.
            deleteCachedFile(intent.getStringExtra("com.example.player.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Returns true whenever the key is cached in the active map and storage is available, even if
     * its path is empty or the delete later fails. Returns false otherwise. An existing file is
     * deleted asynchronously and the outcome is broadcast later.
     */
    public final boolean deleteCachedFile(String key) {
        if(cacheMap != null && key != null && key.length() > 0 && StorageChecker.isAvailable() && cacheMap.isCached(key)) {
            final String path = cacheMap.getFilePath(key);
            if(path != null && path.length() > 0) {
                if(new File(path).exists()) {
                    /* Try to delete the file: */
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                // Runs after the asynchronous delete, on the map it was started
                                // for; only on success is the entry reset to READY.
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheStatus.READY);
                                /* Notify */
                                broadcastDeleted(key, path);
                            } else {
                                /* Notify */
                                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                } else {
                    // The file is already gone, so the entry is reset at once, without a DELETED
                    // broadcast.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Requests a download with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending (the count is unchanged), when a download
     * starts, or when the file is already cached. Returns false when there is no map, the URI is
     * empty, or storage is unavailable. Every path other than the pending one adds one to
     * activeCount and enters the foreground first.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        /* Does this file already have a pending operation? */
        if(isPending(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();
        // The count and the foreground state are set before the checks below. Each later
        // completion, cancel or error lowers the count again; a request that starts no download
        // lowers it before returning.
        activeCount++;
        // startForeground runs before any check, so a service started with startForegroundService
        // meets the foreground requirement even when no download follows.
        startForeground(R.id.audio_download_notification, notification);
        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            /* Check if the file already exists: */
            String toPath;
            // Short-circuit evaluation means toPath is assigned only when overwrite is false and
            // the URI is cached. The else branch is reached only in that case and only when the
            // file exists, so toPath is always set there. Example: no overwrite, cached and
            // present on disk leads to the else branch.
            if (overwrite || !cacheMap.isCached(fromUri) || !new File(toPath = cacheMap.getFilePath(fromUri)).exists()) {
                /* Check storage availability */
                if(StorageChecker.isAvailable()) {
                    /* Set intermediate status: */
                    cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
                    /* Create the cache directory */
                    new File(cacheMap.getDirectory()).mkdirs();
                    /* Initiate download */

                    toPath = cacheMap.createFilePath(fromUri);
                    cacheMap.setFilePath(fromUri, toPath);

                    /* --- Configure and start file downloader service: */
                    final Intent serviceIntent = new Intent(this, FileDownloader.class);
                    /* Required the following extras: */
                    serviceIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                    serviceIntent.putExtra("com.example.player.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    /* Optional extra options: */
                    serviceIntent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
                    serviceIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    serviceIntent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        serviceIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives OVERWRITE as false. The overwrite argument
                    // only decides, in the check above, whether a download is needed.
                    serviceIntent.putExtra("com.example.player.extra.OVERWRITE", false);
                    ArrayList<String> mimeBlacklist = new ArrayList<String>();
                    mimeBlacklist.add("text/html");
                    // HTML responses are listed as unacceptable MIME types.
                    serviceIntent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", mimeBlacklist);
                    /* --- Start the task */
                    startService(serviceIntent);
                    /* MUST remember pending files */
                    addPending(fromUri);
                    return true;
                }
            } else {
                // The file is already on disk, so the entry is set to READY and the existing path
                // is broadcast. The count taken above is then released.
                cacheMap.setStatus(fromUri, CacheStatus.READY);
                /* Notify: */
                Intent result = new Intent();
                result.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.example.player.extra.FROM_URI", fromUri);
                result.putExtra("com.example.player.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(result);
                endRequest();
                return true;
            }
        }
        // Reached with no map, an empty URI, or storage unavailable; the count taken above is
        // released.
        endRequest();
        return false;
    }

    /* Lowers activeCount for a request that started no download */
    private void endRequest() {
        activeCount--;
        // When the count reaches zero, the same cleanup runs as when the last download ends.
        if(activeCount <= 0) {
            activeCount = 0;
            /* Save pending changes */
            saveIfChanged();
            /* Stop the service in foreground */
            stopForeground(true);
        }
    }

    /**
     * Returns an empty string when there is no active map.
     */
    public final String getFilePath(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Returns false when there is no active map.
     */
    public final boolean isCached(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * Does nothing when there is no active map.
     */
    public final void setDownloadFlag(String fromUri, boolean isDownloaded) {
        if(cacheMap != null) {
            cacheMap.setDownloaded(fromUri, isDownloaded);
        }
    }

    /**
     * Returns false when there is no active map.
     */
    public final boolean hasEntry(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no active map.
     */
    public final CacheItem getItem(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Goes through the map, so statusListener fires and the change is stamped and broadcast like
     * any other.
     */
    public final void setItemStatus(String key, CacheStatus status) {
        if(cacheMap != null) {
           cacheMap.setStatus(key, status);
        }
    }

    /**
     * Forwards to the active map's setProgress; does nothing when there is no active map.
     */
    public final void setProgress2(String key, int value) {
        if(cacheMap != null) {
            cacheMap.setProgress(key, value);
        }
    }

    /**
     * Holds a single listener; a new call replaces the old one and null removes it.
     */
    public final void setStatusListener(CacheStatusListener listener) {
        externalListener = listener;
    }

    /**
     * The DOWNLOADED broadcast carries the source URI as FROM_URI and the stored path as TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent result = new Intent();
        result.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.player.extra.FROM_URI", key);
        result.putExtra("com.example.player.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * The DELETED broadcast carries the same two extras as DOWNLOADED.
     */
    final void broadcastDeleted(String key, String path) {
        Intent result = new Intent();
        result.setAction("com.example.player.AudioCache.broadcast.DELETED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.player.extra.FROM_URI", key);
        result.putExtra("com.example.player.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Used for both save and load cancellations, so receivers cannot tell the two apart from the
     * action alone.
     */
    final void broadcastCancelled(String fileName) {
        Intent result = new Intent();
        result.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.player.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Sent after a plain load of the current file and after a merge load.
     */
    final void broadcastLoaded(String fileName) {
        Intent result = new Intent();
        result.setAction("com.example.player.AudioCache.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.player.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Null-safe for both a missing set and a null URI.
     */
    final boolean isPending(String fromUri) {
        return pendingFiles != null && fromUri != null && pendingFiles.contains(fromUri);
    }

    /**
     * ERROR broadcasts from here carry both a message and the affected name.
     */
    final void broadcastFileError(String fileName, String error) {
        Intent result = new Intent();
        result.setAction("com.example.player.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.player.extra.ERROR_MESSAGE", error);
        result.putExtra("com.example.player.extra.FILE", fileName);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * ERROR broadcasts from here carry an empty FILE and no ERROR_MESSAGE, which is how receivers
     * tell them from broadcastFileError.
     */
    final void broadcastError() {
        Intent result = new Intent();
        result.setAction("com.example.player.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.player.extra.FILE", "");
        broadcastManager.sendBroadcast(result);
    }

    /**
     * If the registry has a map for fileName, that map is reused with both listeners attached.
     * When transferResources is set, the previous active map is merged into it. Otherwise a new
     * empty map is registered and a load is started, and the old map's content is not carried
     * over. Example: switching from "a" to an unregistered "b" activates an empty map and starts
     * loading "b".
     */
    void setCurrentFile(String fileName, boolean transferResources) {
        /* Check if the cache is already in the registry: */
        AudioCacheMap map = getCacheMap(fileName);
        if(map == null) {
            /* Prepare the new cache map */
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            /* Add new map to registry */
            registerCache(fileName, cacheMap);
            /* Load cache into new map */
            startLoading(fileName);
        } else {

            /* Attach listeners to the map: */
            map.listener = mapListener;
            map.statusListener = statusListener;
            /* Merge current cache into map: */
            if (transferResources && cacheMap != null && map != cacheMap) {

                map.merge(cacheMap);
            }
            /* Activate map */
            cacheMap = map;
        }
        /* Remember current file name: */
        currentFileName = fileName;
    }

    /**
     * Null or empty names are ignored, and so is a repeat request for the file already loading.
     * The loader is started as an ordinary service rather than a foreground one.
     */
    void startLoading(String fileName) {
        if(fileName != null && fileName.length() > 0) {
            if(fileName.equals(loadingFileName)) return;
            Intent intent = new Intent(this, AudioCacheLoader.class);
            /* Forward filename to intent */
            intent.putExtra("com.example.player.extra.FILENAME", fileName);
            /* Start the loader */
            loadingFileName = fileName;
            startService(intent);
            /* Reset pending file name, if used for the same filename: */
            if(fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Saves the active map under the given name through startSaving, with the same duplicate and
     * empty-name checks.
     */
    void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }
}
