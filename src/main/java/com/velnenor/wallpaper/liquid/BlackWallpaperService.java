/*
 * Creates engines with COLOR_ID_BLACK 64 and the selector off, unlike the base service, which
 * passes 64 with it on.
 */
package com.velnenor.wallpaper.liquid;

import android.service.wallpaper.WallpaperService;

public class BlackWallpaperService extends LiveWallpaperService {

    private final int COLOR_ID_BLACK = 64;

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new WallpaperEngine(COLOR_ID_BLACK, false);
    }
}
