package com.mivorio.dev842139.app997318;

import android.os.Environment;

/** Whether the external storage that holds the audio cache can be written. */
final class StorageHelper
{
    private StorageHelper() {}

    static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
