package com.velnenor.wallpaper.liquid;

import android.opengl.GLES30;

/**
 * Superclass providing some basic functionality for shaders.
 */
public class Shader {

    protected int mProgram = -1;
    private int mVao = -1;

    private final String mVertexShaderCode;
    private final String mFragmentShaderCode;

    /**
     * Initializes the shader module given the supplied shader code.
     *
     * @param vertexShaderCode
     *            The vertex shader code used during initialization.
     * @param fragmentShaderCode
     *            The fragment shader code used during initialization.
     **/
    public Shader(String vertexShaderCode, String fragmentShaderCode) {
        mVertexShaderCode = vertexShaderCode;
        mFragmentShaderCode = fragmentShaderCode;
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
    public void init(IndexedQuad quad)
            throws Utils.InvalidHandleException, ShaderCompilationException {
        // Deletes any program and vertex array from an earlier init first, so calling init again
        // replaces them rather than leaking them.
        clean();

        int vertexHandle = compileShader(GLES30.GL_VERTEX_SHADER, mVertexShaderCode);
        int fragmentHandle = compileShader(GLES30.GL_FRAGMENT_SHADER, mFragmentShaderCode);

        mProgram = Utils.verifyHandle(GLES30.glCreateProgram(), "Program");
        GLES30.glAttachShader(mProgram, vertexHandle);
        GLES30.glAttachShader(mProgram, fragmentHandle);
        GLES30.glLinkProgram(mProgram);

        // A linked program no longer needs its shader objects. Detaching before deleting frees
        // them now rather than when the program is deleted.
        GLES30.glDetachShader(mProgram, vertexHandle);
        GLES30.glDetachShader(mProgram, fragmentHandle);
        GLES30.glDeleteShader(vertexHandle);
        GLES30.glDeleteShader(fragmentHandle);

        GLES30.glUseProgram(mProgram);

        // Preset to -1 so that, if the call writes no name, verifyHandle rejects the value.
        int buff[] = new int[] {
                -1
        };
        GLES30.glGenVertexArrays(1, buff, 0);
        mVao = Utils.verifyHandle(buff[0], "VAO");
        // The vertex array records the element buffer binding and the attribute pointers set
        // below, so bind() only has to rebind the vertex array.
        GLES30.glBindVertexArray(mVao);

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, quad.getVertexBufferHandle());
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, quad.getIndexBufferHandle());

        // Each vertex is 5 floats (20 bytes): position xyz followed by uv.
        int handle = Utils.verifyHandle(GLES30.glGetAttribLocation(mProgram, "inPosition"),
                "inPosition");
        GLES30.glEnableVertexAttribArray(handle);
        GLES30.glVertexAttribPointer(handle, 3, GLES30.GL_FLOAT, false,
                20, 0);

        handle = Utils.verifyHandle(GLES30.glGetAttribLocation(mProgram, "inUV"), "inUV");
        GLES30.glEnableVertexAttribArray(handle);
        // Stride 20 is 5 floats of 4 bytes each. The uv pair starts after xyz, at offset 3 × 4 =
        // 12.
        GLES30.glVertexAttribPointer(handle, 2, GLES30.GL_FLOAT, false,
                20, 12);

        // The array buffer can be unbound while the vertex array is bound because each attribute
        // keeps its buffer. The element buffer stays bound, since unbinding it now would clear the
        // vertex array's index binding.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glBindVertexArray(0);
    }

    /**
     * Destroys the shader module and clears the data created during initiation.
     */
    public void clean() {
        // Only positive handles are deleted; -1 marks nothing allocated.
        if (mProgram > 0) {
            GLES30.glDeleteProgram(mProgram);
            mProgram = -1;
        }
        if (mVao > 0) {
            GLES30.glDeleteVertexArrays(1, new int[] {
                    mVao
            }, 0);
            mVao = -1;
        }
    }

    /**
     * Prepares this shader for rendering.
     *
     * Bound this shader while a burst of views are rendered. After all views have been rendered,
     * unbind this shader with {@link Shader#unbind()}.
     *
     * @param mvpMatrix
     *            The model-view-projection matrix used when rendering.
     */
    public void bind(float[] mvpMatrix) {
        // Subclasses set uniforms after calling this, so the program has to be made current here
        // first.
        GLES30.glUseProgram(mProgram);
        GLES30.glBindVertexArray(mVao);
    }

    /**
     * Cleans up this shader after rendering.
     * <p>
     * This should be called after a {@link Shader#bind(float[])} is issued and the intended views
     * have been rendered.
     */
    public void unbind() {
        // Only the vertex array is unbound; the program stays current.
        GLES30.glBindVertexArray(0);
    }

    /**
     * Compiles a shader unit.
     * <p>
     * Returns a shader which can be attached to a program.
     *
     * @param type
     *            The type of the shader; either GL_VERTEX_SHADER or GL_FRAGMENT_SHADER.
     * @param code
     *            The code for the shader.
     *
     * @return A compile shader which can be attached or deleted.
     *
     * @throws Utils.InvalidHandleException
     *             Thrown if a problem occurred when creating or verifying handles.
     * @throws ShaderCompilationException
     *             Thrown if a problem occurred when compiling the vertex/fragment shader.
     */
    private int compileShader(int type, String code)
            throws Utils.InvalidHandleException, ShaderCompilationException {
        // The shader source is passed as the name, so a failed create reports the whole code in
        // the exception message.
        int shader = Utils.verifyHandle(GLES30.glCreateShader(type), code);
        GLES30.glShaderSource(shader, code);
        GLES30.glCompileShader(shader);

        // check the compile status, clean and report errors if the compile is unsuccessfull
        int[] compileStatus = new int[] {
                -1
        };
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0);
        // A status of 0 means the compile failed. The log is read before the shader is deleted,
        // because it cannot be read afterwards.
        if (compileStatus[0] == 0) {
            String errorMessage = GLES30.glGetShaderInfoLog(shader);
            GLES30.glDeleteShader(shader);
            throw new ShaderCompilationException(errorMessage);
        }

        return shader;
    }

    /**
     * Exception class used when a shader compilation fails.
     */
    public static class ShaderCompilationException extends Exception {
        public ShaderCompilationException(String message) {
            super(message);
        }
    }
}
