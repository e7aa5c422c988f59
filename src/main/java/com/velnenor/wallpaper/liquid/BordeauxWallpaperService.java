/*
 * Wallpaper service creating engines with COLOR_ID_BORDEAUX 67 and the hardware id selector flag
 * off.
 */
package com.velnenor.wallpaper.liquid;

import android.service.wallpaper.WallpaperService;

public class BordeauxWallpaperService extends LiveWallpaperService {

    private final int COLOR_ID_BORDEAUX = 67;

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new WallpaperEngine(COLOR_ID_BORDEAUX, false);
    }

}
