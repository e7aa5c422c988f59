package com.velnenor.wallpaper.liquid;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.IOException;

/**
 * Shader rendering a video texture, with a backup bitmap used when the video is unavailable.
 */
public class VideoShader extends Shader {

    private static final float[] sBackupTransform = new float[16];
    public static final String BACKUP_BITMAP_NAME = "backup.png";
    static {
        // The composed matrix is translate(-0.5)·scale(-1)·translate(0.5) on v, giving v' = -v -
        // 1; for example 0.25 → -1.25. Under the default repeat wrapping this samples the same
        // texels as 1 - v, a vertical flip.
        Matrix.setIdentityM(sBackupTransform, 0);
        Matrix.translateM(sBackupTransform, 0, 0f, -.5f, 0f);
        Matrix.scaleM(sBackupTransform, 0, 1f, -1f, 1f);
        Matrix.translateM(sBackupTransform, 0, 0f, .5f, 0f);
    }

    private final Context mContext;
    private int mTransformLocation = -1;
    private int mTextureLocation;
    private int mUvTransformLocation;

    private int mCrossFadeLocation;
    private int mBackupTextureLocation;
    private int mBackupTextureHandle = -1;
    private boolean mUseBackup;

    /**
     * Initializes the shader module given the supplied shader code.
     *
     * @param context
     *            The service context
     * @throws IOException
     *             Thrown if a problem occured when reading a shader from the raw data resources
     **/
    public VideoShader(Context context) throws IOException {
        super(Utils.loadStringFromRawResource(context, R.raw.video_vs),
                Utils.loadStringFromRawResource(context, R.raw.video_fs));
        mContext = context;
    }

    /**
     * Initializes the shader module and builds the vertex array object needed for this shader.
     *
     * @param quad
     *            The the quad containing the data needed when rendering.
     * @throws Utils.InvalidHandleException
     *             Thrown if a problem occurred when creating or verifying handles.
     * @throws ShaderCompilationException
     *             Thrown if a problem occurred when compiling the vertex/fragment shader.
     */
    @Override
    public void init(IndexedQuad quad)
            throws Utils.InvalidHandleException, ShaderCompilationException {
        super.init(quad);
        mTransformLocation = Utils.verifyHandle(
                GLES30.glGetUniformLocation(mProgram, "uTransform"), "uTransform");
        mTextureLocation = Utils.verifyHandle(
                GLES30.glGetUniformLocation(mProgram, "uTexture"), "uTexture");
        mUvTransformLocation = Utils.verifyHandle(
                GLES30.glGetUniformLocation(mProgram, "uUvTransform"), "uUvTransform");
        mCrossFadeLocation = Utils.verifyHandle(
                GLES30.glGetUniformLocation(mProgram, "uCrossFade"), "uCrossFade");
        mBackupTextureLocation = Utils.verifyHandle(
                GLES30.glGetUniformLocation(mProgram, "uBackupTexture"), "uBackupTexture");
    }

    @Override
    public synchronized void clean() {
        super.clean();
        cleanBackup();
        // The backup is loaded again when the next bind asks for it.
        mUseBackup = false;
        // Uniform locations belong to the deleted program; only mTransformLocation is reset.
        mTransformLocation = -1;
    }

    private void cleanBackup() {
        if (mBackupTextureHandle > -1) {
            GLES30.glDeleteTextures(1, new int[] {
                    mBackupTextureHandle
            }, 0);
            mBackupTextureHandle = -1;
        }
    }

    @Override
    public synchronized void bind(float[] mvpMatrix) {
        super.bind(mvpMatrix);

        // Sampler uTexture reads unit 1, where VideoPlayer binds the external video texture.
        GLES30.glUniform1i(mTextureLocation, 1);
        // 1 selects the backup bitmap and 0 selects the video.
        GLES30.glUniform1f(mCrossFadeLocation, mUseBackup ? 1f : 0);

        GLES30.glUniformMatrix4fv(mTransformLocation, 1, false, mvpMatrix, 0);

        // The backup texture goes on unit 0, and its flip transform replaces the uv transform set
        // before bind.
        if (mUseBackup) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mBackupTextureHandle);
            GLES30.glUniform1i(mBackupTextureLocation, 0);
            GLES30.glUniformMatrix4fv(mUvTransformLocation, 1, false, sBackupTransform, 0);
        }

    }

    /**
     * Writes to whichever program is current at the time of the call.
     */
    public void setUvTransform(float[] uvTransform) {
        GLES30.glUniformMatrix4fv(mUvTransformLocation, 1, false, uvTransform, 0);
    }

    public void useBackup(boolean useBackup) {
        // Acts only on a change. The backup texture is loaded when entering backup mode and
        // deleted when leaving it.
        if (useBackup != mUseBackup) {
            if (useBackup) {
                activateBackup();
            } else {
                deactivateBackup();
            }
            mUseBackup = useBackup;
        }
    }

    private void activateBackup() {
        initBackup();
        float[] textureTransform = new float[16];
        Matrix.setIdentityM(textureTransform, 0);
        setUvTransform(textureTransform);
    }

    private void deactivateBackup() {
        cleanBackup();
    }

    private void initBackup() {
        // Already loaded. If loading fails, the handle stays -1 and bind later binds that value.
        if (mBackupTextureHandle > -1) {
            return;
        }
        Bitmap bitmap;
        try {
            bitmap = Utils.loadTexture(mContext.getAssets(),
                    VideoShader.BACKUP_BITMAP_NAME, true);
        } catch (Utils.BitmapNotLoadedException e) {
            return;
        }

        int buff[] = new int[] {
                -1
        };
        GLES30.glGenTextures(1, buff, 0);
        mBackupTextureHandle = buff[0];

        // Bind the backup texture to texture unit 0
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mBackupTextureHandle);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);

        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0,
                bitmap, 0);
        // The bitmap is recycled once GL has its own copy of the pixels.
        bitmap.recycle();
    }

}
