/*
 * Reuses the inherited COLOR_ID 163 but creates engines with the hardware id selector flag set.
 */
package com.velnenor.wallpaper.dq;

import android.service.wallpaper.WallpaperService;

public class DefaultWallpaperService extends BlackWallpaperService {

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new WallpaperEngine(COLOR_ID, true);
    }
}
