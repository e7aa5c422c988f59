package com.velnenor.wallpaper.liquid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.media.MediaFormat;

import com.velnenor.wallpaper.host.DeviceMedia;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/** What the player does when its stream is lost while it plays. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest extends WallpaperHarness {
    private final AtomicInteger mDecoded = new AtomicInteger();
    private final AtomicInteger mFailing = new AtomicInteger(-1);
    private volatile Thread mResetting;

    @Test
    public void lostAfterAFrameKeepsTheBackupUntilTheNextPlay() throws Exception {
        unlockWithADecoderThatFails(false);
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

    @Test
    public void aResetWhileTheDecoderFailsEnds() throws Exception {
        VideoPlayer player = unlockWithADecoderThatFails(true);
        mResetting = new Thread(player::reset);
        mResetting.start();
        mResetting.join(5000);
        if (mResetting.isAlive()) {
            host = null; // a hung player can't be torn down
            fail("the reset waits for the handler thread, which waits for the reset's lock");
        }
    }

    /**
     * Unlocks with a decoder that fails on the unlock video's third sample, after its first frame
     * was shown (the decoder first reports its output format). With duringAReset, it fails only
     * once a reset is waiting for the handler thread.
     */
    private VideoPlayer unlockWithADecoderThatFails(boolean duringAReset) {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(DeviceMedia.SAMPLE_SIZE, DeviceMedia.SAMPLE_SIZE, (in, out) -> {
                    if (mDecoded.incrementAndGet() == mFailing.get()) {
                        await(() -> !duringAReset
                                || mResetting != null && mResetting.getState() == Thread.State.WAITING);
                        throw new IllegalStateException("decoder failed");
                    }
                    out.put(in);
                }));
        start(LiveWallpaperService.class, false, true);
        await(() -> mDecoded.get() > 0 && "STOPPED".equals(streamState()));
        mFailing.set(mDecoded.get() + 3);
        host.sendLockState(false);
        return player();
    }
}
