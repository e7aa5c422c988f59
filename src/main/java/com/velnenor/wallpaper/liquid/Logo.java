package com.velnenor.wallpaper.liquid;

import static android.opengl.GLES30.GL_NEAREST;
import static android.opengl.GLES30.GL_TEXTURE0;
import static android.opengl.GLES30.GL_TEXTURE2;
import static android.opengl.GLES30.GL_TEXTURE_2D;
import static android.opengl.GLES30.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES30.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES30.glActiveTexture;
import static android.opengl.GLES30.glBindTexture;
import static android.opengl.GLES30.glGenTextures;
import static android.opengl.GLES30.glTexParameteri;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Renders the logo overlay.
 */
public class Logo extends Renderable {
    private static boolean DEBUG = false;

    // Position and size
    private float[] mPosition = new float[2];
    /**
     * Alpha grows by elapsed seconds, so -2 keeps the logo invisible for about two seconds.
     */
    private float mAlpha = -2f; // Hide logo with delay before fade-in
    private boolean mHidden = false;
    private float mFadeInSeconds = 2.5f;

    private int mWidth = 0;
    private int mHeight = 0;

    // Movement
    private float mOffsetFactor1 = 0;
    private float mOffsetFactor2 = 0;
    private final float[] mOffsetPath = new float[3];

    // State
    private final Context mContext;
    private final SurfaceView mView;
    private boolean mInitialized = false;
    private long mTime;

    // Texture
    private int mTextureHandle = -1;

    /**
     *
     * @param context The context where this logo is created in
     * @param view The surface view on which this render is created
     * @throws IOException When failing to load stuff from the asset folder
     */
    public Logo(Context context, SurfaceView view) throws IOException {
        super(new LogoShader(context), new IndexedQuad());
        mContext = context;
        mView = view;
    }

    /**
     * Initialize the logo
     */
    public void init() {
        // Without a logo, mInitialized stays false and render draws nothing.
        if (!Utils.hasLogo()) {
            return;
        }
        try {
            Bitmap bitmap = Utils.loadTexture(mContext.getAssets(), mContext.getString(R.string.logo_file), false);
            mFadeInSeconds = Float.parseFloat(mContext.getString(R.string.logo_fade_in_seconds));
            mOffsetFactor1 = Float.parseFloat(mContext.getString(R.string.logo_move_factor_1));
            mOffsetFactor2 = Float.parseFloat(mContext.getString(R.string.logo_move_factor_2));

            // Initialize shape
            mWidth = bitmap.getWidth();
            mHeight = bitmap.getHeight();
            // Quad spans from (-width, -height) to the origin, sized in bitmap pixels.
            mQuad.init(-mWidth, -mHeight, 0, 0, 0);
            mShader.init(mQuad);

            // Generate and load logo texture
            int[] handles = { -1 };
            glGenTextures(1, handles, 0);
            mTextureHandle = handles[0];
            // Unit 0 is used only for the upload. bind later switches to unit 2, the unit
            // LogoShader's sampler reads.
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, mTextureHandle);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);

            // Release bitmap memory
            bitmap.recycle();
        } catch (Utils.BitmapNotLoadedException | Utils.InvalidHandleException | Shader.ShaderCompilationException e) {
            if (DEBUG) Log.e("Logo", "Could not setup logo");
            return;
        }
        mInitialized = true;
        show();
    }

    /**
     * The logo draws nothing until init runs again.
     */
    public void clean() {
        mShader.clean();
        mQuad.clean();
        mInitialized = false;
    }

    /**
     * Sets the location of the logo.
     * @param x The x-coordinate
     * @param y The y-coordinate
     */
    public void setPosition(float x, float y) {
        mPosition[0] = x;
        mPosition[1] = y;

        // X control points of the slide-in path. With x 10, width 100 and factor 0.5, the start is
        // 60. The path ends at the rest position.
        mOffsetPath[0] = mPosition[0] + mWidth * mOffsetFactor1;
        mOffsetPath[1] = mPosition[0] + mWidth * mOffsetFactor2;
        mOffsetPath[2] = mPosition[0];
    }

    /**
     * Shows the logo
     */
    public void show() {
        mHidden = false;
        mView.invalidate();
        // reset time since this might have been disabled for a while
        // and we don't want the wrong alpha for the logo.
        mTime = System.currentTimeMillis();
    }


    /**
     * Hides the logo
     */
    public void hide() {
        // With 2.5 seconds, alpha restarts at -1.5: hidden for 1.5 s, then a one-second fade, done
        // 2.5 s after hide.
        mAlpha = -(mFadeInSeconds - 1);
        mHidden = true;
    }

    @Override
    public void render(float[] viewProjection) {
        if (mInitialized && !mHidden) {
            // Negative alpha is the delay phase, so nothing is drawn.
            if (mAlpha > 0) {
                ((LogoShader) mShader).setAlpha(mAlpha);
                ((LogoShader) mShader).setPosition(mPosition[0], mPosition[1]);
                super.render(viewProjection);
            }

            if (mAlpha < 1) {
                long time = System.currentTimeMillis();
                // Elapsed seconds since the last frame. Alpha rises by one per second, capped at
                // 1.
                float timeDiff = (time - mTime) / 1000.0f;
                mTime = time;
                mAlpha = Math.min(1, mAlpha + timeDiff);
                // Keeps requesting frames until the fade completes.
                mView.invalidate();
                if (mAlpha > 0) {
                    float offset = 1f - mAlpha;
                    // Bezier interpolation between the offset path points
                    mPosition[0] = (mOffsetPath[0] * offset + mOffsetPath[1] * mAlpha) * offset;
                    mPosition[0] += (mOffsetPath[1] * offset + mOffsetPath[2] * mAlpha) * mAlpha;
                }
            }
        }
    }

    @Override
    protected void bind(float[] viewProjection) {
        // Unit 2 must match the sampler index that LogoShader.bind uploads.
        glActiveTexture(GL_TEXTURE2);
        glBindTexture(GL_TEXTURE_2D, mTextureHandle);
        super.bind(viewProjection);
    }
}
