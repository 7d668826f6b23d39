/*
 * GLSurfaceView renderer that hands surface creation, size changes and per-frame drawing to native
 * code and supplies it with palette maps. Drawing is gated by mActive, which turns on only once
 * onSurfaceChanged has recorded the size and turns off in onStop, so the native draw never runs
 * before a width and height are set. initPalettes copies each palette's data from PaletteManager
 * into a file and passes the resulting paths to the native initializer.
 */
package com.zentetor.flirone.sdk;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.flirone.sdk.util.Constants;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PaletteRenderer implements GLSurfaceView.Renderer {

    private int mWidth;
    private int mHeight;
    private int fadeInFrames = 60;
    /**
     * Volatile so a change made by onStop on another thread is seen by onDrawFrame on the GL
     * thread.
     */
    private volatile boolean mActive;

    public native void onSurfaceCreatedNative(GL10 gl, EGLConfig config);
    private native void onSurfaceChangedNative(GL10 gl, int width, int height);
    public native void onDrawFrameNative(GL10 gl, int width, int height);
    public native void initPalettes(String[] paths);
    public native void onStopNative();

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        onSurfaceCreatedNative(gl, config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        onSurfaceChangedNative(gl, width, height);
        // Enabled last, after the size is stored and native code has seen it.
        mActive = true;
    }

    public void onStop() {
        mActive = false;
        onStopNative();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mActive) {
            onDrawFrameNative(gl, mWidth, mHeight);
        }
    }

    public void initPalettes(Context context) throws IOException {
        PaletteManager.init(context);
        // copy all the palette maps out to local storage so they can be read
        String rootPath = Constants.getCameraFilesPath(context);
        // One path per PALETTES entry in the same order, so index i on the native side matches
        // PALETTES[i].
        String[] paths = new String[PaletteManager.PALETTES.length];
        for (int paletteInc = 0; paletteInc< paths.length; paletteInc++) {
            InputStream inputStream = PaletteManager.getPaletteData(PaletteManager.PALETTES[paletteInc], context);

            // Write the inputStream to filesystem
            paths[paletteInc] = rootPath + PaletteManager.PALETTES[paletteInc].getFileName();
            // FileOutputStream truncates any existing file, so each call rewrites the palette
            // files; an IOException here propagates and the native initializer is never reached.
            BufferedOutputStream bufferOut = new BufferedOutputStream(
                    new FileOutputStream(
                            paths[paletteInc]));

            int size;
            byte[] buffer = new byte[4096];
            while ((size = inputStream.read(buffer)) != -1) {
                bufferOut.write(buffer, 0, size);
            }
            bufferOut.flush();
            bufferOut.close();

            inputStream.close();
        }
        // Calls the native overload with the index-aligned file paths.
        initPalettes(paths);
    }

}
