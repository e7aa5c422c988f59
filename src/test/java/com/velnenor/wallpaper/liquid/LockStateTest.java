/*
 * Checks what the engine forwards to the renderer when lock state is reported, using
 * WallpaperHarness to start the engine and read private fields.
 */
package com.velnenor.wallpaper.liquid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** What the engine forwards to the renderer when the lock state is reported. */
@RunWith(RobolectricTestRunner.class)
public class LockStateTest extends WallpaperHarness {

    @Test
    public void theFirstReportIsForcedEvenWhenLockedAsAssumed() {
        start(LiveWallpaperService.class, false, true);
        // Started locked, the state the engine assumes; the logo is still hidden, so even that
        // first report was passed on.
        assertTrue(get(get(renderer(), "mLogo"), "mHidden"));
    }

    @Test
    public void broadcastsThatChangeNothingDoNothing() {
        start(LiveWallpaperService.class, false, false);
        // Wait until the opening unlock video has stopped, so any later play can only come from
        // the broadcasts.
        await(() -> !(boolean) get(player(), "mIsPlaying"));
        host.service.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Delivers both broadcasts before the check; the wallpaper is already unlocked, so the
        // player must stay stopped.
        ShadowLooper.idleMainLooper();
        assertFalse(get(player(), "mIsPlaying"));
    }
}
