package com.velnenor.wallpaper.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for Android's wallpaper framework, whose attach can't run under Robolectric: it binds
 * one wallpaper service, asks it for an engine, creates the engine, hands it a surface, makes it
 * visible, sends the lock and unlock broadcasts and tears it down.
 */
public class WallpaperFramework {
    public final WallpaperService service;
    public final WallpaperService.Engine engine;

    public WallpaperFramework(Class<? extends WallpaperService> serviceClass, boolean preview) {
        ShadowWallpaperEngine.sPreview = preview;
        service = Robolectric.buildService(serviceClass).create().get();
        engine = service.onCreateEngine();
    }

    /** Creates the engine and shows it on a surface of the given size. */
    public void start(boolean locked, int width, int height) {
        setLockState(locked);
        engine.onCreate(engine.getSurfaceHolder());
        for (SurfaceHolder.Callback callback : callbacks()) {
            callback.surfaceCreated(engine.getSurfaceHolder());
            callback.surfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
        }
        engine.onVisibilityChanged(true);
    }

    /** Sets the device's lock state and sends the broadcast the system sends for it. */
    public void sendLockState(boolean locked) {
        setLockState(locked);
        service.sendBroadcast(new Intent(locked ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
    }

    /** Sets the device's lock state without telling the engine. */
    public void setLockState(boolean locked) {
        shadowOf((KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE))
                .setKeyguardLocked(locked);
        shadowOf((PowerManager) service.getSystemService(Context.POWER_SERVICE))
                .setIsInteractive(!locked);
    }

    /** Takes the surface away and destroys the engine. */
    public void destroy() {
        for (SurfaceHolder.Callback callback : callbacks()) {
            callback.surfaceDestroyed(engine.getSurfaceHolder());
        }
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onDestroy();
    }

    private SurfaceHolder.Callback[] callbacks() {
        return ((BaseSurfaceHolder) engine.getSurfaceHolder()).getCallbacks();
    }
}
