/*
 * The start: does the game engine's part, which is not rebuilt here. Run it with
 * mvn -q test -Dtest=ContohPlugin [-Dcontoh.frame=30] [-Dcontoh.ukuran=320x240]
 *     [-Dcontoh.keluaran=target/contoh.mp4]
 */
package com.torvivo.rekam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.an1.PreferensiTersimpan;
import com.an1.ppp;
import com.torvivo.rekam.perangkat.EncoderTiruan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContohPlugin {

    /** Packed YUV420: a moving luma ramp, then flat U and V planes. */
    static byte[] frameYuv(int w, int h, int n) {
        // The Y plane takes w*h bytes and U and V a quarter each, so 320x240 needs 76800 + 2 *
        // 19200 = 115200 bytes.
        byte[] yuv = new byte[w * h * 3 / 2];
        // Luma wraps modulo 256 through the byte cast, and each frame n shifts the ramp by 4, so
        // the picture moves from frame to frame.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) yuv[y * w + x] = (byte) (x + y + n * 4);
        // Bytes from w*h up to w*h*5/4 form the U plane (90), and the rest form the V plane (240).
        for (int i = w * h; i < yuv.length; i++) yuv[i] = (byte) (i < w * h * 5 / 4 ? 90 : 240);
        return yuv;
    }

    @Test
    public void jalankan() {
        // Frame count, size and output path come from system properties with the defaults shown;
        // the size must be WIDTHxHEIGHT or the parse throws.
        int jumlahFrame = Integer.getInteger("contoh.frame", 30);
        String[] ukuran = System.getProperty("contoh.ukuran", "320x240").split("x");
        int w = Integer.parseInt(ukuran[0]), h = Integer.parseInt(ukuran[1]), fps = 30;
        String path = new File(System.getProperty("contoh.keluaran", "target/contoh.mp4"))
                .getAbsolutePath();

        // Registered before mulai, as EncoderTiruan requires.
        EncoderTiruan.pasang();
        HsiRekamVideo rekam = new HsiRekamVideo();
        boolean ok = rekam.mulai(path, w, h, fps, 2000);
        // Timestamps are in microseconds, frame n at n * 1000000 / fps, so frame 3 at 30 fps is at
        // 100000; the loop stops at the first frame that returns false.
        for (int n = 0; ok && n < jumlahFrame; n++) ok = rekam.frame(frameYuv(w, h, n), n * 1_000_000L / fps);
        // selesai runs even after a failed mulai or frame, with an end time one frame period past
        // the last frame.
        boolean selesai = rekam.selesai(jumlahFrame * 1_000_000L / fps);
        System.out.println("selesai=" + selesai + " galat=\"" + rekam.galat() + "\" ukuran="
                + new File(path).length() + " byte");

        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        HsiRekamVideo.bagikan(act, path, "Bagikan video");
        Intent pemilih = shadowOf(act).getNextStartedActivity();
        // No started activity means bagikan showed a toast instead, as it does for a missing file.
        if (pemilih != null) {
            Intent bagi = pemilih.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            System.out.println("pemilih: action=" + bagi.getAction() + " type=" + bagi.getType()
                    + " stream=" + bagi.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                    + " flags=0x" + Integer.toHexString(bagi.getFlags()));
        } else {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }

        // Uses the activity as the context, then prints the total number of preference entries.
        ppp.md(act);
        System.out.println("preferensi: " + PreferensiTersimpan.jumlahEntri(act) + " entri");
    }
}
