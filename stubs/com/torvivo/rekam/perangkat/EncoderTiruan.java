/*
 * Stand-in for the device's H.264 encoder, which does not exist under Robolectric. It registers a
 * video/avc encoder with ShadowMediaCodec whose buffers hold a whole YUV420 frame, and passes each
 * queued frame's bytes on as the output packet. It compresses nothing.
 */
package com.torvivo.rekam.perangkat;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

public final class EncoderTiruan {
    /** Large enough for one 1280x720 YUV420 frame, w*h*3/2 bytes. */
    public static final int UKURAN_BUFFER = 1280 * 720 * 3 / 2;

    private EncoderTiruan() {}

    /** Registers the encoder; call before HsiRekamVideo.mulai. */
    public static void pasang() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(UKURAN_BUFFER, UKURAN_BUFFER,
                        (ByteBuffer masuk, ByteBuffer keluar) -> keluar.put(masuk)));
    }
}
