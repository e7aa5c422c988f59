/*
 * Drives one wallpaper service under Robolectric through creation, unlock, the unlock video, lock,
 * colour computation and teardown, and prints each step with the counts of decoded samples and
 * drawn frames. run first sets the qualifiers, the colour id property and the build type from
 * system properties, then installs DeviceMedia, and only then builds the WallpaperFramework.
 * Between steps, settle lets the GL and video threads work and drains the main looper, and report
 * reads the counters that DeviceMedia and ShadowEglHelper share.
 */
package com.velnenor.wallpaper;

import android.app.WallpaperColors;
import android.content.Context;
import android.service.wallpaper.WallpaperService;

import com.velnenor.wallpaper.host.DeviceMedia;
import com.velnenor.wallpaper.host.ShadowEglHelper;
import com.velnenor.wallpaper.host.WallpaperFramework;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts one wallpaper service the way Android's wallpaper framework does, with Robolectric as the
 * host, and prints what the host sees. Properties: wallpaper (the service class), preview,
 * landscape, color_id (ro.sony.color_id), qualifiers (mcc001 for a device with a logo) and
 * build_type (eng: the asset root's video is put in place as the replacement video).
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

    @Test
    public void run() throws Exception {
        String name = System.getProperty("wallpaper", "com.velnenor.wallpaper.liquid.LiveWallpaperService");
        // Boolean.getBoolean is true only when the property equals "true" in any case, so an
        // absent property means portrait.
        boolean landscape = Boolean.getBoolean("landscape");
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", ""));
        if (System.getProperty("color_id") != null) {
            // The colour id is only overridden when given; otherwise the property keeps whatever
            // Robolectric holds.
            ShadowSystemProperties.override("ro.sony.color_id", System.getProperty("color_id"));
        }
        ShadowBuild.setType(System.getProperty("build_type", "user"));
        Context context = RuntimeEnvironment.getApplication();
        DeviceMedia.install(context);

        // asSubclass throws ClassCastException when the named class is not a WallpaperService.
        WallpaperFramework host = new WallpaperFramework(
                Class.forName(name).asSubclass(WallpaperService.class), Boolean.getBoolean("preview"));
        // Only "eng" places the replacement video; the "" default here and the "user" default
        // above both mean no replacement.
        if (System.getProperty("build_type", "").equals("eng")) {
            // The file is named after the engine's mCid, so an mCid of 66 gives 66.mp4 in the
            // external files folder.
            File video = new File(context.getExternalFilesDir(null),
                    ReflectionHelpers.getField(host.engine, "mCid") + ".mp4");
            try (var in = context.getAssets().open("unlock.mp4")) {
                // Without REPLACE_EXISTING, Files.copy throws if the file is still there from an
                // earlier run.
                Files.copy(in, video.toPath());
            }
            DeviceMedia.addVideo(video);
            System.out.println("replacement video: " + video);
        }
        System.out.println("service: " + name + ", preview " + host.engine.isPreview());

        // The surface starts locked, and landscape swaps the sides to 1920x1080.
        host.start(true, landscape ? 1920 : 1080, landscape ? 1080 : 1920);
        settle();
        report("created locked on a " + (landscape ? "1920x1080" : "1080x1920") + " surface, visible");
        host.sendLockState(false);
        settle();
        report("sent: unlocked (USER_PRESENT)");
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(host.engine, "mRenderer"), "mUnlockVideo");
        long end = System.currentTimeMillis() + 10000;
        // Polls every 10 ms and drains the main looper each time, but gives up after 10 seconds so
        // a video that never ends can't hang the run; the next report says which case happened.
        while ((boolean) ReflectionHelpers.getField(player, "mIsPlaying") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        report("unlock video " + ((boolean) ReflectionHelpers.getField(player, "mIsPlaying") ? "still playing" : "ended"));
        host.sendLockState(true);
        settle();
        report("sent: locked (SCREEN_OFF)");
        WallpaperColors colors = host.engine.onComputeColors();
        // Masking with 0xffffff drops the alpha byte so %06x prints only RGB: 0xFF336699 prints
        // #336699.
        System.out.printf("wallpaper colours: primary #%06x%n", colors.getPrimaryColor().toArgb() & 0xffffff);
        host.destroy();
        report("surface and engine destroyed");
    }

    /** Gives the GL and video threads time, and runs what they posted to the main thread. */
    private static void settle() throws InterruptedException {
        // A fixed 200 ms wait, not a condition, so slower threads may still be busy afterwards.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
    }

    private static void report(String step) {
        // Both counters accumulate from the install onwards, so each line shows totals rather than
        // per-step counts.
        System.out.println(step + " | samples decoded " + DeviceMedia.sDecodedSamples.get()
                + ", frames drawn " + ShadowEglHelper.sFrames.get());
    }
}
