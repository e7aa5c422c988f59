package com.velnenor.wallpaper.liquid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaFormat;

import com.velnenor.wallpaper.host.DeviceMedia;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/** A stream lost after its first frame was shown waits for the next play. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest extends WallpaperHarness {

    @Test
    public void lostAfterAFrameKeepsTheBackupUntilTheNextPlay() throws Exception {
        AtomicInteger decoded = new AtomicInteger();
        AtomicInteger failing = new AtomicInteger(-1);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(DeviceMedia.SAMPLE_SIZE, DeviceMedia.SAMPLE_SIZE, (in, out) -> {
                    if (decoded.incrementAndGet() == failing.get()) {
                        throw new IllegalStateException("decoder failed");
                    }
                    out.put(in);
                }));
        start(LiveWallpaperService.class, false, true);
        await(() -> decoded.get() > 0 && "STOPPED".equals(streamState()));
        // The unlock video fails on its third sample, after its first frame was shown (the decoder
        // first reports its output format).
        failing.set(decoded.get() + 3);
        host.sendLockState(false);
        VideoShader shader = get(renderer(), "mVideoShader");
        await(() -> get(shader, "mUseBackup"));
        assertFalse(get(player(), "mIsPlaying"));
        drawFrame(); // an update doesn't rebuild it
        assertEquals("NEEDS_LAZY_RESTART", condition());

        host.sendLockState(true);
        host.sendLockState(false);
        await(() -> !(boolean) get(shader, "mUseBackup"));
        await(() -> !(boolean) get(player(), "mIsPlaying"));
        assertEquals("FINE", condition());
    }
}
