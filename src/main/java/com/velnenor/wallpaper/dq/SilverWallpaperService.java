/*
 * Wallpaper service that creates a new engine per request, with COLOR_ID 164 and the hardware id
 * selector flag off.
 */
package com.velnenor.wallpaper.dq;

import android.service.wallpaper.WallpaperService;

import com.velnenor.wallpaper.liquid.LiveWallpaperService;

public class SilverWallpaperService extends LiveWallpaperService {

    private final int COLOR_ID = 164;

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new WallpaperEngine(COLOR_ID, false);
    }
}
