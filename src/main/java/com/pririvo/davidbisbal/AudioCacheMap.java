/*
 * Holds the cache entries in memory and moves them to and from a JSON file in the app's private
 * storage. Readers go through find, which never adds entries. Every setter goes through item,
 * which creates a READY entry for an unknown key. merge folds a live map into this one and deletes
 * files that lost their entry. createFilePath picks a free name in the external AudioCache folder
 * for a new download.
 */
package com.pririvo.davidbisbal;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.pririvo.davidbisbal.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries, keyed by the URI they are downloaded from. The services that save, load and
 * update a cache file run on worker threads, so the entries sit in a concurrent map.
 */
public class AudioCacheMap {

    /**
     * merge calls this for each old file it tried to delete, with the key, the path and the result
     * of File.delete.
     */
    public interface MapListener {
        void onFileDeleted(String fileName, String path, boolean success);
    }

    /** A map with no listeners, standing for "no cache yet". */
    public static final AudioCacheMap defaultMap = new AudioCacheMap(null);

    /**
     * Only merge reports here; when it is null, deletions go unreported.
     */
    MapListener listener;
    /**
     * Has package access and is set from outside; setStatus forwards every change to it after
     * storing the change.
     */
    CacheStatusListener statusListener;

    private final Map<String,CacheItem> items = new ConcurrentHashMap<String,CacheItem>();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    /**
     * A null key counts as absent here because ConcurrentHashMap throws on a null key. All the
     * read-only methods rely on this guard.
     */
    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    /**
     * Get-or-create. Writing any field of an unknown key adds a fresh entry: empty path, not
     * downloaded, READY, progress 0. There is no null guard, so a null key throws.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    public boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.downloaded;
    }

    /**
     * Never returns null. An unknown key gets a new detached item, and changes made to it are not
     * stored in the map.
     */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * An empty string for an unknown key, because a fresh item's path starts empty.
     */
    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /**
     * The entry is updated before the listener is called, so a read from inside the callback sees
     * the new status.
     */
    public void setStatus(String key, CacheStatus status) {
        item(key).status = status;
        if(statusListener != null) {
            statusListener.setItemStatus(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * No mount check is made here; StorageChecker.isAvailable tells whether this storage is
     * mounted read-write.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the URI's last path segment. A name already taken on
     * disk gets a number ("song-1.mp3"), since downloads never overwrite.
     */
    public String createFilePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // A URI with no path segment falls back to the name audio.
        if(name == null || name.length() == 0) {
            name = "audio";
        }
        // Requiring dot > 0 keeps a leading-dot name such as .mp3 whole, with no extension, so its
        // numbered form is .mp3-1. For song.tar.gz, only .gz is split off.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Counts up from 1 until it finds a free name. With song.mp3 and song-1.mp3 on disk, the
        // result is song-2.mp3.
        for(int n = 1; file.exists(); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Takes in the entries of other, the live map, whose entries win for a key both hold. A file
     * that a replaced entry pointed at, other than the winner's, is deleted and reported.
     */
    public void merge(AudioCacheMap other) {
        // put returns the entry it displaced, so only keys held by both maps reach the delete
        // step. The CacheItem objects of other are stored as they are, so both maps share them
        // afterwards.
        for(Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
            CacheItem replaced = items.put(entry.getKey(), entry.getValue());
            // No delete happens when the old entry had no path or the same path as the winner, so
            // a file that both entries point at survives.
            if(replaced != null && replaced.filePath.length() > 0 && !replaced.filePath.equals(entry.getValue().filePath)) {
                File file = new File(replaced.filePath);
                // A path already gone from disk is skipped without a report. The listener hears
                // only about real delete attempts, with success false when File.delete failed.
                if(file.exists()) {
                    boolean success = file.delete();
                    if(listener != null) {
                        listener.onFileDeleted(entry.getKey(), replaced.filePath, success);
                    }
                }
            }
        }
    }

    /* --- The cache file: one JSON object, an entry per key, in the app's private files --- */

    /** Writes every entry to the private file fileName; one write at a time per map. */
    public synchronized void save(Context context, String fileName) throws IOException, JSONException {
        // The JSON keys are the source URIs. Each value holds path, downloaded, status by enum
        // name and progress, the same four fields that load reads back.
        JSONObject json = new JSONObject();
        for(Map.Entry<String,CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("path", item.filePath)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
        }
        // The JSON is fully built before the file is opened, so a JSONException leaves the old
        // file untouched. MODE_PRIVATE replaces the whole file.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads the private file fileName into a new map with no listeners. */
    public static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        // The whole file is collected in memory first, because JSONObject parses from a complete
        // string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            // Reads 8 KiB chunks until read returns -1 at the end of the file.
            for(int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for(Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            // Goes through item so the entry exists. A missing field, or a status name that no
            // constant has, throws and fails the whole load.
            CacheItem item = map.item(key);
            item.filePath = entry.getString("path");
            item.downloaded = entry.getBoolean("downloaded");
            item.status = CacheStatus.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
        }
        return map;
    }
}
