package com.velnenor.wallpaper.host;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.velnenor.wallpaper.liquid.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's video decoding, on Robolectric's MediaExtractor and MediaCodec
 * shadows: each unlock video in the assets is one video/avc track whose samples are the file's
 * bytes, the extractor seeks back to the first sample, and the decoder passes its input to its
 * output and shows each sample as a frame on its surface.
 */
@Implements(MediaExtractor.class)
public class DeviceMedia extends ShadowMediaExtractor {
    /** Samples decoded since the last install. */
    public static final AtomicInteger sDecodedSamples = new AtomicInteger();
    /** The size of a sample: the decoder's input buffer. */
    public static final int SAMPLE_SIZE = 512;

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The samples carry no time (getSampleTime is 0), so a seek lands on the first sample.
        Arrays.fill((int[]) ReflectionHelpers.getField(this, "trackSampleReadPositions"), 0);
    }

    /** Makes the unlock videos of the asset root and of every colour folder readable. */
    public static void install(Context context) throws IOException {
        sDecodedSamples.set(0);
        String video = context.getString(R.string.unlock_video);
        addVideo(context, video);
        // Robolectric lists the files below the root too, as "cid64/backup.png".
        for (String entry : context.getAssets().list("")) {
            if (entry.startsWith("cid") && entry.endsWith("/" + video)) {
                addVideo(context, entry);
            }
        }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(SAMPLE_SIZE, SAMPLE_SIZE, new Decoder()));
    }

    /** Makes a video file readable through its path. */
    public static void addVideo(File video) throws IOException {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()), format(),
                Files.readAllBytes(video.toPath()));
    }

    private static void addVideo(Context context, String asset) throws IOException {
        AssetFileDescriptor fd = context.getAssets().openFd(asset);
        try (InputStream in = fd.createInputStream()) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(fd), format(), in.readAllBytes());
        }
    }

    /** Passes its input to its output and shows each sample as a frame on its surface. */
    private static class Decoder implements ShadowMediaCodec.CodecConfig.Codec {
        private SurfaceTexture mTarget;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            mTarget = surface == null ? null : Shadow.<ShadowSurface>extract(surface).getSurfaceTexture();
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            sDecodedSamples.incrementAndGet();
            out.put(in);
            if (mTarget != null) {
                // What the device's SurfaceTexture does when a frame reaches it.
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, new WeakReference<>(mTarget)));
            }
        }
    }

    private static MediaFormat format() {
        return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64);
    }
}
