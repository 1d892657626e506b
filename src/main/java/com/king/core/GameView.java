/*
 * Wraps a GLSurfaceView whose renderer draws nothing and runs the given callback once, on the GL
 * thread, at the first frame it draws; runOnGameThread queues work onto that same GL thread.
 */
package com.king.core;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** The game's GL surface; its GL thread is the game thread. */
public class GameView extends GLSurfaceView {
    private Runnable mOnFirstFrame;

    public GameView(Context context, Runnable onFirstFrame) {
        super(context);
        mOnFirstFrame = onFirstFrame;
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                if (mOnFirstFrame != null) {
                    mOnFirstFrame.run();
                    // Cleared after it runs so later frames skip it; a null callback is never run.
                    mOnFirstFrame = null;
                }
            }
        });
    }

    public void runOnGameThread(Runnable runnable) {
        queueEvent(runnable);
    }
}
