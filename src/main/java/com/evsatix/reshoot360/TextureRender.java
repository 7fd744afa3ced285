package com.evsatix.reshoot360;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the GL_TEXTURE_2D mTextureID, which the caller rendered, over the whole viewport of the
 * current surface.
 */
public class TextureRender {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // x, y, u, v for each corner of a strip that covers the viewport
    private static final float[] QUAD = {
            -1.0f, -1.0f, 0.0f, 0.0f,
             1.0f, -1.0f, 1.0f, 0.0f,
            -1.0f,  1.0f, 0.0f, 1.0f,
             1.0f,  1.0f, 1.0f, 1.0f
    };
    private static final int STRIDE = 4 * 4;

    public int mTextureID = -1;

    private FloatBuffer _quad;
    private int _program;
    private int _positionHandle;
    private int _textureCoordHandle;

    public void surfaceCreated() {
        _program = GLES20.glCreateProgram();
        GLES20.glAttachShader(_program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(_program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(_program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(_program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e("Qt", "ERROR TextureRender : cannot link program, " + GLES20.glGetProgramInfoLog(_program));
            throw new RuntimeException("TextureRender: link failed");
        }

        _positionHandle = GLES20.glGetAttribLocation(_program, "aPosition");
        _textureCoordHandle = GLES20.glGetAttribLocation(_program, "aTextureCoord");

        _quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        _quad.put(QUAD).position(0);
    }

    public void drawFrame() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(_program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);

        _quad.position(0);
        GLES20.glVertexAttribPointer(_positionHandle, 2, GLES20.GL_FLOAT, false, STRIDE, _quad);
        GLES20.glEnableVertexAttribArray(_positionHandle);
        _quad.position(2);
        GLES20.glVertexAttribPointer(_textureCoordHandle, 2, GLES20.GL_FLOAT, false, STRIDE, _quad);
        GLES20.glEnableVertexAttribArray(_textureCoordHandle);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e("Qt", "ERROR TextureRender : cannot compile shader " + type + ", " + GLES20.glGetShaderInfoLog(shader));
            throw new RuntimeException("TextureRender: compile failed");
        }
        return shader;
    }
}
