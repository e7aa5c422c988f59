/*
 * Android live wallpaper service whose engine drives an OpenGL ES 3 surface view and tells the
 * renderer whether the device is locked. Each engine builds its view and renderer in onCreate,
 * forces a first lock sync, and, outside preview, listens for user-present and screen on/off
 * broadcasts. Lock state is re-checked when the view pauses or resumes with visibility and
 * whenever a broadcast arrives, but the renderer hears only changes. onComputeColors reports
 * colours taken from a backup bitmap, or a fixed colour if that bitmap cannot be loaded.
 */
package com.velnenor.wallpaper.liquid;

import android.app.KeyguardManager;
import android.app.WallpaperColors;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class LiveWallpaperService extends WallpaperService {

    private static String TAG = "LiveWallpaperService";

    @Override
    public Engine onCreateEngine() {
        // Default engine uses id 64 with the hardware id selector on; subclasses override this to
        // pick other values.
        return new WallpaperEngine(64, true);
    }

    protected class WallpaperEngine extends Engine {
        private WallpaperGLSurfaceView mGlView = null;
        private KeyguardManager mKeyGuardManager = null;
        private PowerManager mPowerManager = null;
        private DeviceLockedReceiver mDeviceLockedReceiver = null;

        private WallpaperRenderer mRenderer = null;
        /**
         * Starts true, but the forced sync in onCreate sends the real state regardless.
         */
        private boolean mLocked = true;
        private final int mCid;
        private final boolean mUseHwCid;

        public WallpaperEngine(int cid, boolean hwCidSelector) {
            mCid = cid;
            mUseHwCid = hwCidSelector;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            try {
                // The view takes the service as its context, while its getHolder override returns
                // the engine's surface holder.
                mGlView = new WallpaperGLSurfaceView(LiveWallpaperService.this);
                mRenderer = new WallpaperRenderer(LiveWallpaperService.this, mGlView, isPreview(), mCid, mUseHwCid);
                mGlView.setRenderer(mRenderer);

                mKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            } catch (IOException e) {
                // An IOException from building the view or renderer is wrapped, because onCreate
                // cannot declare it.
                throw new RuntimeException(e);
            }

            // Must come after mRenderer and both system services are set, since the sync uses
            // them; force=true pushes the state even when mLocked already matches.
            syncLockedState(true);

            // Preview engines register no receiver, so onDestroy skips unregistering while the
            // field is null.
            if (!isPreview()) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_USER_PRESENT);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                intentFilter.setPriority(999);
                mDeviceLockedReceiver = new DeviceLockedReceiver();
                registerReceiver(mDeviceLockedReceiver, intentFilter);
            }
        }

        /**
         * Locked means the keyguard is showing or the screen is not interactive, so a screen-off
         * counts as locked even with no keyguard.
         */
        private boolean isDeviceLocked() {
            return mKeyGuardManager.isKeyguardLocked()
                    || !mPowerManager.isInteractive();
        }

        private void syncLockedState(boolean force) {
            boolean isLocked = isDeviceLocked();
            // Example: mLocked is true and the user unlocks, so isLocked is false and the renderer
            // gets onLocked(false); a repeated broadcast with no change calls nothing.
            if (mLocked != isLocked || force) {
                mRenderer.onLocked(isLocked);
                mLocked = isLocked;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            if (mDeviceLockedReceiver != null) {
                try {
                    unregisterReceiver(mDeviceLockedReceiver);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Error unregisterReceiver", e);
                }
            }

            // Calls the view's onDetachedFromWindow, which in GLSurfaceView stops its rendering
            // thread.
            mGlView.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Wallpaper visibility drives GL thread pause and resume, and the view overrides
            // re-check lock state on each change.
            if (visible) {
                mGlView.onResume();
            } else {
                mGlView.onPause();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // The renderer releases its GL resources before super tears the surface down.
            mRenderer.clean();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public WallpaperColors onComputeColors() {
            Bitmap bitmap = null;
            try {
                bitmap = Utils.loadTexture(getAssets(), VideoShader.BACKUP_BITMAP_NAME, true);
            } catch (Utils.BitmapNotLoadedException e) {
                // Ignore
            }

            WallpaperColors colors;
            if (bitmap != null) {
                colors = WallpaperColors.fromBitmap(bitmap);
            } else {
                // Fallback when the backup bitmap fails to load: this packed colour int fills all
                // three colour slots.
                Color primaryColor = Color.valueOf(0xBFFF);
                colors = new WallpaperColors(primaryColor, primaryColor, primaryColor);
            }
            return colors;
        }

        private class WallpaperGLSurfaceView extends GLSurfaceView {

            public WallpaperGLSurfaceView(Context context) {
                super(context);
                // Requests an OpenGL ES 3 context to match the GLES30 calls, and asks to keep it
                // across pauses so GL objects can survive hiding.
                setEGLContextClientVersion(3);
                setPreserveEGLContextOnPause(true);
            }

            @Override
            public void onPause() {
                // Lock state is re-checked before the GL thread pauses or resumes.
                syncLockedState(false);
                super.onPause();
            }

            @Override
            public void onResume() {
                syncLockedState(false);
                super.onResume();
            }

            @Override
            public SurfaceHolder getHolder() {
                // Points GLSurfaceView at the engine's surface, so the GL thread draws onto the
                // wallpaper.
                return WallpaperEngine.this.getSurfaceHolder();
            }

            public void onDestroy() {
                super.onDetachedFromWindow();
            }
        }

        private class DeviceLockedReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // All three registered actions trigger the same non-forced sync, and the intent's
                // contents are ignored.
                syncLockedState(false);
            }
        }
    }
}
