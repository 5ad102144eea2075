/*
 * A static mount check; only MEDIA_MOUNTED counts, so a read-only mount gives false.
 */
package com.pririvo.davidbisbal;

import android.os.Environment;

public final class StorageChecker {

    /** True when external storage is mounted for reading and writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
