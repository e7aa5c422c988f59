/*
 * Runs each job the wallpaper offers through WallpaperHarness, the way the wallpaper framework
 * starts it: every declared service variant, the colour folder choice, landscape transforms, the
 * unlock video cycle, the backup image, colours, the logo, preview, a replacement video on debug
 * builds, and teardown. Tests read private state by reflection and wait with await, because the GL
 * and video threads update that state asynchronously. NoFolderService supplies an engine whose
 * colour id 1 has no asset folder, which reaches the fallback colour.
 */
package com.velnenor.wallpaper.liquid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.service.wallpaper.WallpaperService;

import com.velnenor.wallpaper.host.DeviceMedia;
import com.velnenor.wallpaper.host.WallpaperFramework;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** One test for each job the wallpaper offers, started as the wallpaper framework starts it. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperJobsTest extends WallpaperHarness {

    @Test
    public void eachDeclaredVariantStartsOnItsColourFolder() throws Exception {
        // Expected colour folder for each service; the dq default variant shares cid163 with the
        // dq black one.
        Map<String, String> folders = Map.of(
                "com.velnenor.wallpaper.liquid.LiveWallpaperService", "cid64/",
                "com.velnenor.wallpaper.liquid.BlackWallpaperService", "cid64/",
                "com.velnenor.wallpaper.liquid.SilverWallpaperService", "cid65/",
                "com.velnenor.wallpaper.liquid.GreenWallpaperService", "cid66/",
                "com.velnenor.wallpaper.liquid.BordeauxWallpaperService", "cid67/",
                "com.velnenor.wallpaper.dq.BlackWallpaperService", "cid163/",
                "com.velnenor.wallpaper.dq.SilverWallpaperService", "cid164/",
                "com.velnenor.wallpaper.dq.GreenWallpaperService", "cid165/",
                "com.velnenor.wallpaper.dq.DefaultWallpaperService", "cid163/");
        List<ResolveInfo> declared = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Equal counts plus a map lookup for each declared service mean no variant is missing or
        // extra; an unlisted name would look up "nullbackup.png" and fail.
        assertEquals(folders.size(), declared.size());
        for (ResolveInfo info : declared) {
            String name = info.serviceInfo.name;
            // Each service must require BIND_WALLPAPER, point to a wallpaper metadata resource and
            // have a label.
            assertEquals(Manifest.permission.BIND_WALLPAPER, info.serviceInfo.permission);
            assertNotEquals(0, info.serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));
            assertNotEquals(0, info.serviceInfo.labelRes);
            // Not a preview, so the engine registers its lock receiver.
            start(Class.forName(name).asSubclass(WallpaperService.class), false, true);
            assertNotNull(get(host.engine, "mDeviceLockedReceiver"));
            assertEquals(name, folderColour(folders.get(name)), primaryColour());
            // Destroyed inside the loop because the next start replaces host.
            host.destroy();
        }
        // The last engine is already destroyed, so the @After hook must skip it.
        host = null;
    }

    @Test
    public void hardwareColourIdChoosesTheFolder() throws Exception {
        // Hardware id 165 overrides the cid64 folder this service would otherwise use.
        ShadowSystemProperties.override("ro.sony.color_id", "165");
        start(LiveWallpaperService.class, false, true);
        assertEquals(folderColour("cid165/"), primaryColour());
    }

    @Test
    public void rendersTheVideoTurnedInLandscape() {
        host = new WallpaperFramework(LiveWallpaperService.class, false);
        host.start(true, 1920, 1080);
        VideoShader videoShader = get(renderer(), "mVideoShader");
        // The texture handle is set only after the shaders are built, so this waits for the GL
        // setup.
        await(() -> player().getTextureHandle() > 0); // set after the shaders are built
        assertTrue((int) get(videoShader, "mProgram") > 0);
        drawFrame();
        // The far corner of the surface, in pixels, lands on the far corner of clip space.
        float[] corner = new float[4];
        Matrix.multiplyMV(corner, 0, get(renderer(), "mProjection"), 0, new float[] {1920, 1080, 0, 1}, 0);
        // Pixel (1920,1080) maps to clip (1,-1), so pixel y grows downwards while clip y grows
        // upwards.
        assertArrayEquals(new float[] {1, -1}, new float[] {corner[0], corner[1]}, 1e-5f);
        // The video is turned a quarter: its right edge goes to the top.
        float[] right = new float[4];
        Matrix.multiplyMV(right, 0, get(renderer(), "mTransform"), 0, new float[] {1, 0, 0, 1}, 0);
        // The video's x axis (1,0) maps to (0,1), a quarter turn counter-clockwise.
        assertArrayEquals(new float[] {0, 1}, new float[] {right[0], right[1]}, 1e-5f);
        float[] logoPosition = get(get(renderer(), "mLogo"), "mPosition");
        assertEquals(context.getResources().getInteger(R.integer.logo_x), logoPosition[0], 0f);
        // The logo keeps its resource position in landscape as well.
        assertEquals(context.getResources().getInteger(R.integer.logo_y), logoPosition[1], 0f);
    }

    @Test
    public void unlockPlaysTheVideoFromItsStartToItsEndAndLockRewindsIt() throws Exception {
        int samples;
        try (AssetFileDescriptor video = context.getAssets().openFd("cid64/unlock.mp4")) {
            // One sample per 512 bytes, rounded up: a 1300-byte file gives 3.
            samples = (int) Math.ceil(video.getLength() / (double) DeviceMedia.SAMPLE_SIZE);
        }
        int before = 0;
        start(LiveWallpaperService.class, false, true);
        // A second unlock proves that locking rewound the stream, because it must again start from
        // a freshly decoded first frame.
        for (int unlock = 0; unlock < 2; unlock++) {
            final int decoded = before;
            // Rewound: the first frame is decoded and the stream waits at its start.
            await(() -> DeviceMedia.sDecodedSamples.get() > decoded && "STOPPED".equals(streamState()));
            int rewound = DeviceMedia.sDecodedSamples.get();
            host.sendLockState(false);
            await(() -> !(boolean) get(player(), "mIsPlaying"));
            // At least as many samples as the file holds were decoded since the rewind, so
            // playback reached the end.
            assertTrue(DeviceMedia.sDecodedSamples.get() - rewound >= samples);
            before = DeviceMedia.sDecodedSamples.get();
            host.sendLockState(true);
        }
    }

    @Test
    public void backupImageWhileTheVideoCannotBeOpened() throws Exception {
        // Dropping the registered tracks makes the video impossible to open.
        ShadowMediaExtractor.reset();
        start(LiveWallpaperService.class, false, true);
        VideoShader shader = get(renderer(), "mVideoShader");
        await(() -> get(shader, "mUseBackup"));
        assertTrue((int) get(shader, "mBackupTextureHandle") > 0);
        // The GL context is lost and made again: the backup is loaded into the new one.
        WallpaperRenderer renderer = renderer();
        CountDownLatch recreated = new CountDownLatch(1);
        ((GLSurfaceView) get(host.engine, "mGlView")).queueEvent(() -> {
            renderer.onSurfaceCreated(null, null);
            recreated.countDown();
        });
        recreated.await();
        drawFrame();
        assertTrue((int) get(shader, "mBackupTextureHandle") > 0);

        // Reinstalling registers the tracks again, and the player is rebuilt on the next update.
        DeviceMedia.install(context); // the video can be opened again: rebuilt on the next update
        await(() -> !(boolean) get(shader, "mUseBackup"));
        assertEquals("FINE", condition());
    }

    @Test
    public void coloursComeFromTheBackupImageOrTheFallback() throws Exception {
        start(LiveWallpaperService.class, false, true);
        assertEquals(folderColour("cid64/"), primaryColour());
        host.destroy();
        start(NoFolderService.class, false, true);
        // With no folder there is no backup image, so the colours fall back to this literal.
        assertEquals(Color.valueOf(0xBFFF).toArgb(), primaryColour());
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void logoFadesInFromTheAssetRoot() throws Exception {
        // Started unlocked with mcc001, so the colours come from the asset root.
        start(GreenWallpaperService.class, false, false);
        assertEquals(folderColour(""), primaryColour());
        Logo logo = get(renderer(), "mLogo");
        await(() -> get(logo, "mInitialized"));
        assertTrue((int) get(get(logo, "mShader"), "mProgram") > 0);
        // Time passes: the delay and the fade are over at the next frame.
        ReflectionHelpers.setField(logo, "mTime", System.currentTimeMillis() - 3500);
        drawFrame();
        assertEquals(1f, (float) get(logo, "mAlpha"), 0f);
        float[] position = get(logo, "mPosition");
        assertEquals(context.getResources().getInteger(R.integer.logo_x), position[0], 0f);
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void previewHasNoReceiverNorLogoAndChecksOnVisibility() {
        start(LiveWallpaperService.class, true, true);
        assertNull(get(host.engine, "mDeviceLockedReceiver"));
        // A preview has no lock receiver, and the logo stays uninitialised even on a device with a
        // logo.
        assertFalse(get(get(renderer(), "mLogo"), "mInitialized"));
        // The lock state changes without a broadcast, so only the visibility check can set mLocked
        // to false.
        host.setLockState(false);
        host.engine.onVisibilityChanged(false);
        assertFalse(get(host.engine, "mLocked"));
    }

    @Test
    public void debugBuildPlaysTheReplacementVideo() throws Exception {
        // userdebug is enough to use the replacement video; the file is named for this variant's
        // colour id 66.
        ShadowBuild.setType("userdebug");
        File video = new File(context.getExternalFilesDir(null), "66.mp4");
        try (InputStream in = context.getAssets().open("unlock.mp4")) {
            Files.copy(in, video.toPath());
        }
        DeviceMedia.addVideo(video);
        start(GreenWallpaperService.class, false, true);
        // The player opens the external file's absolute path instead of the asset.
        assertEquals(video.getAbsolutePath(), get(player(), "mAssetFile"));
        host.sendLockState(false);
        await(() -> DeviceMedia.sDecodedSamples.get() > 2 && !(boolean) get(player(), "mIsPlaying"));
    }

    @Test
    public void teardownReleasesEverything() {
        start(LiveWallpaperService.class, false, true);
        GLSurfaceView view = get(host.engine, "mGlView");
        Thread glThread = get(view, "mGLThread");
        VideoShader shader = get(renderer(), "mVideoShader");
        VideoPlayer player = player();
        // Wait for the program so that teardown has GL state to release.
        await(() -> (int) get(shader, "mProgram") > 0);
        host.destroy();
        host = null;
        assertEquals(-1, (int) get(shader, "mProgram"));
        assertNull(player.getVideoHandler());
        await(() -> !glThread.isAlive());
        // After destroy, the program is -1, the handler is gone, the GL thread ends and no
        // receiver stays registered.
        assertTrue(shadowOf((Application) context).getRegisteredReceivers().isEmpty());
    }

    /** A variant whose colour id has no asset folder. */
    public static class NoFolderService extends LiveWallpaperService {
        @Override
        public Engine onCreateEngine() {
            return new WallpaperEngine(1, false);
        }
    }
}
