package com.velnenor.wallpaper.liquid;

/**
 * Superclass providing basic functionality for any renderable object needing a {@link Shader} and a
 * {@link IndexedQuad}.
 */
public abstract class Renderable {

    protected final Shader mShader;
    protected final IndexedQuad mQuad;

    /**
     * @param shader
     *            The shader used when rendering this {@link Renderable}.
     * @param quad
     *            The quad containing the data necessary to render this {@link Renderable}.
     */
    public Renderable(Shader shader, IndexedQuad quad) {
        mShader = shader;
        mQuad = quad;
    }

    protected void bind(float[] mvpMatrix) {
        mShader.bind(mvpMatrix);
    }

    public void render(float[] mvpMatrix) {
        // Binds the shader and its vertex array before drawing the quad; afterwards only the
        // vertex array is unbound and the program stays in use.
        bind(mvpMatrix);
        mQuad.render();
        mShader.unbind();
    }
}
