package com.velnenor.wallpaper.host;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the wallpaper framework's attach, which can't run under Robolectric: the engine's
 * preview flag, which only attach sets.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    /** Whether the engines the host creates are shown as a preview. */
    public static boolean sPreview = false;

    @Implementation
    protected boolean isPreview() {
        return sPreview;
    }

    @Resetter
    public static void reset() {
        sPreview = false;
    }
}
