package com.torvivo.rekam;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;

import com.torvivo.rekam.perangkat.EncoderTiruan;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HsiRekamVideoTest {
    private static final int W = 64, H = 48;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final HsiRekamVideo rekam = new HsiRekamVideo();
    private Activity act;

    @Before public void siapkan() {
        // Registered before each test, since EncoderTiruan must be in place before mulai.
        EncoderTiruan.pasang();
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test public void rekamMenulisSemuaFrameKeBerkas() throws Exception {
        File mp4 = tmp.newFile("a.mp4");
        // galat() serves as the assertion message, so a failure shows the recorder's stored error.
        assertTrue(rekam.galat(), rekam.mulai(mp4.getPath(), W, H, 30, 500));
        // Timestamps step by 33333 microseconds, about one frame at 30 fps.
        for (int n = 0; n < 5; n++) assertTrue(rekam.galat(), rekam.frame(ContohPlugin.frameYuv(W, H, n), n * 33_333L));
        assertTrue(rekam.galat(), rekam.selesai(5 * 33_333L));
        assertEquals("", rekam.galat());
        // The expected size assumes the file holds only the five raw frames, 5 * 4608 = 23040
        // bytes; any extra or lost packet changes it.
        assertEquals(5L * W * H * 3 / 2, mp4.length());
    }

    @Test public void mulaiMengaturLajuBitDalamBitPerDetik() throws Exception {
        assertTrue(rekam.galat(), rekam.mulai(tmp.newFile("e.mp4").getPath(), W, H, 30, 500));
        // Reads the private codec field by reflection to see the format that mulai configured.
        Field codec = HsiRekamVideo.class.getDeclaredField("codec");
        codec.setAccessible(true);
        MediaFormat f = ((MediaCodec) codec.get(rekam)).getOutputFormat();
        // The last argument of mulai, 500, is expected as 500 * 8000 = 4000000 bits per second.
        assertEquals(500 * 8000, f.getInteger(MediaFormat.KEY_BIT_RATE));
    }

    @Test public void bagikanMembukaPemilihDenganVideo() throws Exception {
        File mp4 = tmp.newFile("b.mp4");
        HsiRekamVideo.bagikan(act, mp4.getPath(), "Bagikan");
        Intent pemilih = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pemilih.getAction());
        Intent bagi = pemilih.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, bagi.getAction());
        assertEquals("video/mp4", bagi.getType());
        assertNotNull(bagi.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The receiving app needs read permission on the content Uri.
        assertTrue((bagi.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A started chooser must come without a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test public void bagikanBerkasHilangHanyaMenampilkanToast() {
        // The file is never created, so bagikan starts nothing and only shows the toast text.
        HsiRekamVideo.bagikan(act, new File(tmp.getRoot(), "tidak-ada.mp4").getPath(), "Bagikan");
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals("Video ada di galeri", ShadowToast.getTextOfLatestToast());
    }

    @Test public void frameTanpaMulaiDitolak() {
        assertFalse(rekam.frame(new byte[W * H * 3 / 2], 0));
    }

    @Test public void mulaiGagalMenyimpanGalatDanMelepas() throws Exception {
        // The parent is an existing regular file, so nothing can be created under it and mulai
        // must fail.
        String path = new File(tmp.newFile("berkas"), "c.mp4").getPath();   // parent is a file
        assertFalse(rekam.mulai(path, W, H, 30, 500));
        // The stored error is prefixed with the failing step, here "mulai: ".
        assertTrue(rekam.galat(), rekam.galat().startsWith("mulai: "));
        // A failed mulai leaves the recorder not started, so frame returns false.
        assertFalse(rekam.frame(new byte[W * H * 3 / 2], 0));
    }

    @Test public void selesaiTanpaFrameGagal() throws Exception {
        assertTrue(rekam.mulai(tmp.newFile("d.mp4").getPath(), W, H, 30, 500));
        // selesai with no frames written reports failure, and afterwards the recorder refuses
        // further frames.
        assertFalse(rekam.selesai(0));
        assertFalse(rekam.frame(new byte[W * H * 3 / 2], 0));
    }
}
