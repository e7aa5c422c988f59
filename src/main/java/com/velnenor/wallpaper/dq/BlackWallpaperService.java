/*
 * Wallpaper service whose engines use COLOR_ID 163 with the hardware id selector off.
 */
package com.velnenor.wallpaper.dq;

import android.service.wallpaper.WallpaperService;

import com.velnenor.wallpaper.liquid.LiveWallpaperService;

public class BlackWallpaperService extends LiveWallpaperService {

    /**
     * Protected so DefaultWallpaperService can reuse it.
     */
    protected final int COLOR_ID = 163;

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new WallpaperEngine(COLOR_ID, false);
    }
}
