/*
 * Renders a wallpaper as a decoded video drawn over the whole surface with a logo blended on top.
 * The constructor picks the video source, onSurfaceCreated builds the GL objects through
 * setupResources, onSurfaceChanged derives the logo projection and orientation, and onDrawFrame
 * updates the video, draws it with the orientation transform and then draws the logo. onLocked
 * switches between stopped and playing states. Because the render mode is set to when-dirty,
 * frames are drawn only when a render is requested.
 */
package com.velnenor.wallpaper.liquid;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Handles rendering to a surface and triggers lifecycle and setting events on the resources.
 */
public class WallpaperRenderer implements GLSurfaceView.Renderer {
    private final boolean IS_DEBUG_DEVICE;

    private final Context mContext;
    private final GLSurfaceView mSurfaceView;
    private final boolean mIsPreview;
    private final Logo mLogo;

    private int mWidth = 0;
    private int mHeight = 0;
    private boolean mPortrait = true;
    private boolean mRotationChanged = true;

    private final float[] mTransform = new float[16];
    private float[] mProjection = new float[16];

    private VideoPlayer mUnlockVideo;
    private final IndexedQuad mVideoQuad;
    private final VideoShader mVideoShader;

    public WallpaperRenderer(final Context context, final GLSurfaceView surfaceView,
                      final boolean isPreview, final int colorId, boolean hwCidSelector) throws IOException {
        // Lowercasing with Locale.ROOT keeps the build-type match independent of the device
        // locale.
        IS_DEBUG_DEVICE = Build.TYPE.toLowerCase(Locale.ROOT).contains("debug") ||
                Build.TYPE.toLowerCase(Locale.ROOT).equals("eng");
        Utils.setAssetPath(context, colorId, hwCidSelector);
        mContext = context;
        mSurfaceView = surfaceView;
        mIsPreview = isPreview;

        mVideoQuad = new IndexedQuad();
        mVideoShader = new VideoShader(context);
        mUnlockVideo = new VideoPlayer(
                context.getAssets(), context.getString(R.string.unlock_video),
                surfaceView, mVideoShader, mVideoQuad);
        if (IS_DEBUG_DEVICE){
            // A file named after the color id, e.g. "64.mp4", is played from its absolute
            // path with a null asset manager.
            final File videoFile = new File(context.getExternalFilesDir(null), colorId + ".mp4");
            // If no such file exists, the asset-based player created above is kept.
            if (videoFile.exists()) {
                mUnlockVideo = new VideoPlayer(null, videoFile.getAbsolutePath(),
                        surfaceView, mVideoShader, mVideoQuad);
            }
        }
        mLogo = new Logo(context, surfaceView);
    }

    @Override
    public void onSurfaceCreated(final GL10 gl10, final EGLConfig eglConfig) {
        try {
            setupResources();
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onSurfaceChanged(final GL10 gl10, final int width, final int height) {
        // SurfaceView size changed (device rotation)
        mWidth = width;
        mHeight = height;

        final int relativeXPos = mContext.getResources().getInteger(R.integer.logo_x);
        final int relativeYPos = mContext.getResources().getInteger(R.integer.logo_y);

        mLogo.setPosition(relativeXPos, relativeYPos);

        final float[] camera = new float[32];
        // The array holds two matrices: the view at offset 16 and the orthographic projection at
        // offset 0. Their product gives projection times view in mProjection.
        Matrix.setLookAtM(camera, 16, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        // Bottom is height and top is 0, so y grows downward in pixels. For example, with a
        // 1080x1920 surface, the point (1080, 0) maps to the top-right corner.
        Matrix.orthoM(camera, 0, 0.0f, width, height, 0.0f, 0.1f, 10.0f);

        Matrix.multiplyMM(mProjection, 0, camera, 0, camera, 16);

        // A square surface counts as landscape. Because mRotationChanged starts true, the first
        // frame always builds the transform.
        final boolean portrait = width < height;
        if (mPortrait != portrait) {
            mPortrait = portrait;
            mRotationChanged = true;
            mSurfaceView.requestRender();
        }
    }

    @Override
    public void onDrawFrame(final GL10 gl10) {
        mUnlockVideo.update();
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glDisable(GLES30.GL_CULL_FACE);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glViewport(0, 0, mWidth, mHeight);

        // The transform is rebuilt only after an orientation change. Landscape rotates the video
        // by -90 degrees around z.
        if (mRotationChanged) {
            mRotationChanged = false;
            if (mPortrait) {
                Matrix.setIdentityM(mTransform, 0);
            } else {
                Matrix.setRotateEulerM(mTransform, 0, 0, 0, -90);
            }
        }

        mUnlockVideo.render(mTransform);

        // Blending is turned on only after the video is drawn, so the video overwrites the cleared
        // buffer and only the logo is alpha-blended.
        GLES30.glEnable(GLES30.GL_BLEND);

        GLES30.glBlendEquation(GLES30.GL_FUNC_ADD);
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);

        mLogo.render(mProjection);
    }

    public void onLocked(final boolean locked) {
        if (locked) {
            // After stopping, prepare is called so that the player is made ready again while the
            // device is locked.
            mUnlockVideo.stop();
            mUnlockVideo.prepare();
            mLogo.hide();
        } else {
            mUnlockVideo.play();
            mLogo.show();
        }
    }

    public void clean() {
        mVideoQuad.clean();
        mVideoShader.clean();
        mLogo.clean();

        if (mUnlockVideo != null) {
            mUnlockVideo.reset();
            // The player's texture is deleted only after reset.
            GLES30.glDeleteTextures(1, new int[]{mUnlockVideo.getTextureHandle()}, 0);
        }
    }

    private void setupResources() throws Exception {
        // Calling clean first lets this run again when the surface is recreated.
        clean();
        final float width = 1.0f;
        final float height = 1.0f;
        final float depth = 0.0f;
        // The quad spans -1 to 1 on both axes at depth 0.
        mVideoQuad.init(-width, -height, width, height, depth);
        mVideoShader.init(mVideoQuad);

        if (!mIsPreview) {
            mLogo.init();
        }

        final int textureHandle[] = {-1};
        GLES30.glGenTextures(1, textureHandle, 0);
        // GL_TEXTURE1 is made active before the player's init receives the new handle.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        mUnlockVideo.init(textureHandle[0]);

        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
}
