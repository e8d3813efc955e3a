package com.an1;

import android.app.QueuedWork;
import android.content.Context;

import java.io.File;

/** Counts the entries of every preferences file the app holds, without reading names or values. */
public final class PreferensiTersimpan {
    private PreferensiTersimpan() {}

    public static int jumlahEntri(Context context) {
        QueuedWork.waitToFinish();   // apply() writes the file in the background
        File[] berkas = new File(context.getDataDir(), "shared_prefs").listFiles();
        int jumlah = 0;
        if (berkas != null) for (File f : berkas) {
            String nama = f.getName().replaceFirst("\\.xml$", "");
            jumlah += context.getSharedPreferences(nama, Context.MODE_PRIVATE).getAll().size();
        }
        return jumlah;
    }
}
