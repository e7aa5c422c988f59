/*
 * Supplies the wallpaper framework with an engine built from one fixed color id and a false flag.
 */
package com.velnenor.wallpaper.liquid;

import android.service.wallpaper.WallpaperService;

public class SilverWallpaperService extends LiveWallpaperService {
    private final int COLOR_ID_SILVER = 65;

    @Override
    public WallpaperService.Engine onCreateEngine() {
        // Each call builds a new engine, so no engine instance is shared between calls.
        return new WallpaperEngine(COLOR_ID_SILVER, false);
    }

}
