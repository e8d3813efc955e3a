/*
 * Stand-in for the device's media scanner (Robolectric's own never calls back). Named in
 * robolectric.properties. Each existing file gets a content Uri in the video collection, the same
 * one each time it is scanned; a missing file gets null. The listener is called at once.
 */
package com.torvivo.rekam.perangkat;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@Implements(MediaScannerConnection.class)
public class PemindaiMediaTiruan {
    private static final Map<String, Long> indeks = new HashMap<>();

    @Implementation
    protected static synchronized void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            File f = new File(path);
            Uri uri = null;
            if (f.isFile()) {
                long id = indeks.computeIfAbsent(f.getAbsolutePath(), k -> indeks.size() + 1L);
                uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            }
            if (callback != null) callback.onScanCompleted(path, uri);
        }
    }
}
