package com.velnenor.wallpaper.liquid;

import static android.opengl.GLES30.glGetUniformLocation;
import static android.opengl.GLES30.glUniform1f;
import static android.opengl.GLES30.glUniform1i;
import static android.opengl.GLES30.glUniform2f;
import static android.opengl.GLES30.glUniformMatrix4fv;

import android.content.Context;

import java.io.IOException;

/** Shader and shape for the logo overlay. */
public class LogoShader extends Shader {
    // Properties
    private float[] mPosition = new float[2];
    /**
     * Fully opaque until setAlpha is called.
     */
    private float mAlpha = 1.0f;

    /**
     * Constructs a logo shader
     * @param context The application context
     * @throws IOException When failing to load shader from the raw resources
     */
    public LogoShader(Context context) throws IOException {
        // Shader sources come from raw resources. A read failure surfaces as IOException.
        super(Utils.loadStringFromRawResource(context, R.raw.logo_vs),
              Utils.loadStringFromRawResource(context, R.raw.logo_fs));
    }

    // Uniform locations
    private int mTextureLocation;
    private int mViewProjectionLocation;
    private int mPositionLocation;
    private int mAlphaLocation;

    @Override
    public void init(IndexedQuad shape) throws Utils.InvalidHandleException, ShaderCompilationException {
        super.init(shape);

        // Locate uniform variables
        mTextureLocation = Utils.verifyHandle(glGetUniformLocation(mProgram, "uTexture"), "uTexture");
        mViewProjectionLocation = Utils.verifyHandle(glGetUniformLocation(mProgram, "uViewProjection"), "uViewProjection");
        mPositionLocation = Utils.verifyHandle(glGetUniformLocation(mProgram, "uPosition"), "uPosition");
        mAlphaLocation = Utils.verifyHandle(glGetUniformLocation(mProgram, "uAlpha"), "uAlpha");
    }

    /**
     * Controls the position
     * @param x The x-coordinate
     * @param y The y-coordinate
     */
    public void setPosition(float x, float y) {
        mPosition[0] = x;
        mPosition[1] = y;
    }

    /**
     * Controls the alpha
     * @param alpha The alpha
     */
    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    @Override
    public void bind(float[] viewProjection) {
        // glUniform calls write to the program in use, so they follow the base bind.
        super.bind(viewProjection);

        glUniform2f(mPositionLocation, mPosition[0], mPosition[1]);
        glUniform1f(mAlphaLocation, mAlpha);

        // The sampler reads texture unit 2, where Logo.bind binds the logo texture.
        glUniform1i(mTextureLocation, 2);
        glUniformMatrix4fv(mViewProjectionLocation, 1, false, viewProjection, 0);
    }
}
