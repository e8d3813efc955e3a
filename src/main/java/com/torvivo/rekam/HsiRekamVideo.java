/*
 * Encodes raw YUV420 frames to H.264 with MediaCodec and writes them to an MP4 file through
 * MediaMuxer. Call mulai first, then frame once per picture, then selesai, which ends the stream
 * and frees resources. Each time a frame is queued, tarik moves any ready encoder output into the
 * muxer. The muxer track is added and started only when the encoder reports its output format.
 * Errors are caught and stored as text in galat instead of being thrown; bagikan is a separate
 * static helper that indexes a finished file and opens a share chooser.
 */
package com.torvivo.rekam;

import android.app.Activity;
import android.content.Intent;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Perekam video: frame YUV420 disuapkan langsung ke MediaCodec (H.264) lalu ke MediaMuxer (MP4).
 */
public class HsiRekamVideo {

    /**
     * Reused by every dequeueOutputBuffer call in tarik, so it holds only the most recent output
     * packet's offset, size, time and flags.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * track stays -1 until the encoder's output format arrives and the muxer adds a track.
     */
    private int track = -1, width, height;
    /**
     * Counts frames queued to the encoder; selesai reports success only if it is above zero.
     */
    private long jumlah;
    /**
     * True between muxer.start and lepas; it guards writes to the muxer and the muxer stop call.
     */
    private boolean muxJalan;
    /**
     * Only grows, never shrinks, so it is reused across rows, planes and frames.
     */
    private byte[] baris;   // buffer bersama untuk menyalin baris plane yang berselang-seling
    /**
     * Holds only the most recent error, since each failure overwrites it.
     */
    private String galat = "";

    public String galat() { return galat; }

    /** Siapkan encoder H.264 + muxer MP4. */
    public boolean mulai(String path, int w, int h, int fps, int kBps) {
        try {
            // Resets state so the same object can record again after a previous lepas.
            width = w; height = h; jumlah = 0; track = -1; muxJalan = false;

            // 1) Format dasar, dipakai bila konfigurasi berprioritas gagal
            MediaFormat dasar = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
            dasar.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            dasar.setInteger(MediaFormat.KEY_BIT_RATE, kBps * 8000);
            dasar.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // Asks for one key frame per second.
            dasar.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            // 2a) COBA: minta prioritas waktu-nyata dan laju operasi maksimum
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            try {
                MediaFormat f = MediaFormat.createVideoFormat(
                        MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                f.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                f.setInteger(MediaFormat.KEY_BIT_RATE, kBps * 8000);
                f.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                // KEY_PRIORITY 0 requests real-time priority, and Short.MAX_VALUE as the operating
                // rate requests the fastest rate the encoder will give.
                f.setInteger(MediaFormat.KEY_PRIORITY, 0);
                f.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE);
                // Encoders that reject these extra keys throw here, which sends control to the
                // fallback below.
                codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception eFast) {
                // 2b) Cadangan: encoder baru dengan format dasar
                codec.release();
                // Starts from a new encoder instead of reusing the one whose configure threw.
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                codec.configure(dasar, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            codec.start();

            File f = new File(path);
            // Removes any old file so the muxer writes a fresh one at this path.
            if (f.exists()) f.delete();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            return true;
        } catch (Exception e) {
            galat = "mulai: " + e;
            // Frees whatever was created before the failure, such as a started codec without a
            // muxer.
            lepas();
            return false;
        }
    }

    /** Suapkan satu frame YUV420 (w*h*3/2) berstempel tUs mikrodetik. */
    public boolean frame(byte[] yuv, long tUs) {
        if (codec == null) return false;
        try {
            int slot = -1;
            // Up to 300 tries of 10 ms each, about 3 seconds in total.
            for (int tunggu = 0; tunggu < 300 && slot < 0; tunggu++) {   // tunggu s.d. 3 dtk
                slot = codec.dequeueInputBuffer(10_000);
                // Draining output lets the encoder free input slots while we wait.
                if (slot < 0) tarik(false);
            }
            if (slot < 0) { galat = "slot input penuh"; return false; }

            // The expected size of packed YUV420, for example 640x480 gives 307200 luma plus
            // 153600 chroma, which is 460800 bytes.
            int jumlahData = width * height * 3 / 2;
            // When an Image is available, isi copies by plane stride; otherwise the raw buffer
            // below receives the packed bytes as they are.
            Image img = codec.getInputImage(slot);
            if (img != null) {
                isi(img, yuv);
            } else {
                ByteBuffer buf = codec.getInputBuffer(slot);
                ((Buffer) buf).clear();
                buf.put(yuv, 0, Math.min(jumlahData, buf.remaining()));
            }
            codec.queueInputBuffer(slot, 0, jumlahData, tUs, 0);
            jumlah++;
            tarik(false);   // kosongkan keluaran encoder tanpa menunggu
            return true;
        } catch (Exception e) {
            galat = "frame: " + e;
            return false;
        }
    }

    /** Salin data planar Y, U, V ke plane Image sesuai row/pixel stride-nya. */
    private void isi(Image img, byte[] yuv) {
        Image.Plane[] plane = img.getPlanes();
        // Offsets into the packed input, with Y first, then U at kY, then V at kY+kC.
        int kY = width * height, kC = (width / 2) * (height / 2);
        for (int pid = 0; pid < 3 && pid < plane.length; pid++) {
            ByteBuffer buf = plane[pid].getBuffer();
            int stepBaris = plane[pid].getRowStride(), stepPx = plane[pid].getPixelStride();
            int pw = (pid == 0) ? width : width / 2;
            int ph = (pid == 0) ? height : height / 2;
            int mulai = pid == 0 ? 0 : (pid == 1 ? kY : kY + kC);
            // Packed rows are written one by one at each rowStride, which skips any padding at the
            // end of a row.
            if (stepPx == 1) {
                for (int r = 0; r < ph; r++) {
                    ((Buffer) buf).position(r * stepBaris);
                    buf.put(yuv, mulai + r * pw, pw);
                }
            } else {
                // Span of one interleaved row, for example pw 320 with pixel stride 2 gives 639
                // bytes.
                int lebar = (pw - 1) * stepPx + 1;
                if (baris == null || baris.length < lebar) baris = new byte[lebar];
                for (int r = 0; r < ph; r++) {
                    int mulaiBuf = r * stepBaris, idxSrc = mulai + r * pw;
                    // The last row can end before a full rowStride, so the copy is clipped to the
                    // buffer limit.
                    int panjang = Math.min(lebar, buf.limit() - mulaiBuf);
                    if (panjang <= 0) break;
                    ((Buffer) buf).position(mulaiBuf);
                    // Reads the row first so bytes between our samples, which belong to the other
                    // interleaved chroma plane, are written back unchanged.
                    buf.get(baris, 0, panjang);
                    for (int j = 0, k = 0; j < pw && k < panjang; j++, k += stepPx)
                        baris[k] = yuv[idxSrc + j];
                    ((Buffer) buf).position(mulaiBuf);
                    buf.put(baris, 0, panjang);
                }
            }
        }
    }

    /** Tarik paket encoder ke muxer. blok=true -> tunggu EOS (di akhir). */
    private void tarik(boolean blok) {
        int t = 0;
        while (true) {
            // A zero timeout returns at once, so non-blocking calls stop at the first empty
            // result.
            int idx = codec.dequeueOutputBuffer(info, blok ? 10_000 : 0);
            if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // t is never reset, so a blocking drain gives up after 300 empty waits in total,
                // about 3 seconds, even if end of stream never comes.
                if (blok && ++t <= 300) continue; else break;       // blok: tunggu sampai EOS
            } else if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!muxJalan) {
                    // This runs once per recording because muxJalan blocks a second addTrack or
                    // start.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxJalan = true;
                }
            } else if (idx >= 0) {
                ByteBuffer outBuf = codec.getOutputBuffer(idx);
                // Codec-config packets are skipped, because the output format passed to addTrack
                // already carries them.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                if (info.size > 0 && muxJalan && outBuf != null) {
                    ((Buffer) outBuf).position(info.offset);
                    ((Buffer) outBuf).limit(info.offset + info.size);
                    // Packets that arrive before the muxer starts are released without being
                    // written.
                    muxer.writeSampleData(track, outBuf, info);
                }
                codec.releaseOutputBuffer(idx, false);
                // End of stream ends the drain; a non-blocking call can also stop here.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        }
    }

    public boolean selesai(long tUsAkhir) {
        boolean ok = false;
        try {
            if (codec != null) {
                int slot = -1;
                for (int t = 0; t < 300 && slot < 0; t++) {
                    slot = codec.dequeueInputBuffer(10_000);
                    if (slot < 0) tarik(false);
                }
                // If no input slot frees up, end of stream is not queued and tarik(true) ends on
                // its timeout instead.
                if (slot >= 0)
                    codec.queueInputBuffer(slot, 0, 0, tUsAkhir, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                tarik(true);   // keringkan semua frame yang tertunda + EOS
                // Success needs a started muxer and at least one queued frame; an encoder that
                // never reported a format gives false.
                ok = muxJalan && jumlah > 0;
            }
        } catch (Exception e) {
            galat = "selesai: " + e;
        }
        // Resources are released on success and on failure alike.
        lepas();
        return ok;
    }

    /** Bebaskan semua resource native (boleh dipanggil berkali-kali). */
    public void lepas() {
        try { if (codec != null) codec.stop(); } catch (Exception ignored) {}
        try { if (codec != null) codec.release(); } catch (Exception ignored) {}
        codec = null;
        // Calling stop on a muxer that was never started would throw, so it is stopped only after
        // start.
        try { if (muxer != null && muxJalan) muxer.stop(); } catch (Exception ignored) {}
        try { if (muxer != null) muxer.release(); } catch (Exception ignored) {}
        muxer = null;
        muxJalan = false;
    }

    /** Pindai galeri lalu tawarkan Bagikan. */
    public static void bagikan(final Activity act, String path, final String judul) {
        try {
            // The scan callback runs off the UI thread, so Toast and startActivity are posted to
            // it through runOnUiThread.
            MediaScannerConnection.scanFile(act, new String[]{path},
                    new String[]{"video/mp4"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override public void onScanCompleted(String p, final Uri uri) {
                            act.runOnUiThread(new Runnable() { @Override public void run() {
                                try {
                                    // A null Uri means the scan gave no content link, so only a
                                    // toast is shown instead of sharing.
                                    if (uri == null) {
                                        Toast.makeText(act, "Video ada di galeri", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Intent bagi = new Intent(Intent.ACTION_SEND);
                                    bagi.setType("video/mp4");
                                    bagi.putExtra(Intent.EXTRA_STREAM, uri);
                                    // Lets the receiving app read the content Uri.
                                    bagi.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    act.startActivity(Intent.createChooser(bagi, judul));
                                } catch (Exception e) {
                                    Toast.makeText(act, "Video ada di galeri", Toast.LENGTH_SHORT).show();
                                }
                            }});
                        }
                    });
        } catch (Exception ignored) {}
    }
}
