/*
 * Base class for engine tests. Each test starts a wallpaper through WallpaperFramework, reads
 * private fields of the engine, renderer and player by reflection, and polls with await for state
 * that the GL and video threads set. Before each test the static asset prefix is cleared and
 * DeviceMedia is reinstalled. After each test a host that is still set is destroyed, so a test
 * that destroys the host itself must set it to null.
 */
package com.velnenor.wallpaper.liquid;

import static org.junit.Assert.assertTrue;

import android.app.WallpaperColors;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;

import com.velnenor.wallpaper.host.DeviceMedia;
import com.velnenor.wallpaper.host.ShadowEglHelper;
import com.velnenor.wallpaper.host.WallpaperFramework;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Runs a wallpaper through the host stand-in and reads what the program holds. */
abstract class WallpaperHarness {
    final Context context = RuntimeEnvironment.getApplication();
    WallpaperFramework host;

    @Before
    public void freshProcess() throws IOException {
        // A new process starts with no asset prefix; Robolectric keeps statics between tests.
        ReflectionHelpers.setStaticField(Utils.class, "sAssetPath", "");
        DeviceMedia.install(context);
    }

    @After
    public void destroyEngine() {
        if (host != null) {
            host.destroy();
        }
    }

    /** Starts the service's engine on a portrait surface. */
    void start(Class<? extends WallpaperService> service, boolean preview, boolean locked) {
        host = new WallpaperFramework(service, preview);
        // Always a 1080x1920 portrait surface; a test that needs another size builds the host
        // itself.
        host.start(locked, 1080, 1920);
    }

    WallpaperRenderer renderer() {
        return get(host.engine, "mRenderer");
    }

    VideoPlayer player() {
        return get(renderer(), "mUnlockVideo");
    }

    String condition() {
        // Casting to Object selects String.valueOf(Object) instead of letting the generic result
        // match the char[] overload, so null prints "null" and an enum prints its name.
        return String.valueOf((Object) get(player(), "mStreamCondition"));
    }

    String streamState() {
        return String.valueOf((Object) get(player().getVideoHandler(), "mStreamState"));
    }

    /** Draws one more frame on the GL thread and waits for it. */
    void drawFrame() {
        // Take the count before requesting the render, so the wait only ends on a newer frame.
        int frames = ShadowEglHelper.sFrames.get();
        ((GLSurfaceView) get(host.engine, "mGlView")).requestRender();
        await(() -> ShadowEglHelper.sFrames.get() > frames);
    }

    int primaryColour() {
        return host.engine.onComputeColors().getPrimaryColor().toArgb();
    }

    /**
     * The colour WallpaperColors gives for the folder's own backup.png, to compare with what the
     * engine computes.
     */
    int folderColour(String folder) throws IOException {
        try (InputStream in = context.getAssets().open(folder + "backup.png")) {
            return WallpaperColors.fromBitmap(BitmapFactory.decodeStream(in)).getPrimaryColor().toArgb();
        }
    }

    static <T> T get(Object object, String field) {
        return ReflectionHelpers.getField(object, field);
    }

    static void await(BooleanSupplier condition) {
        // Polls every 5 ms for up to 5 seconds. The final assertTrue evaluates once more, so a
        // timeout fails the test instead of hanging it, and an interrupt becomes an
        // AssertionError.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
