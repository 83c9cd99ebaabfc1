package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view. Its renderer drives the engine each frame and first hands it the messages
 * queued since the last frame.
 */
public class GameView extends GLSurfaceView {
    public GameInputProcessor m_GameInputProcessor = new GameInputProcessor();
    private GameNativeMsgProcessor m_GameNativeMsgProcessor;
    private final Renderer renderer = new Renderer() {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GameCoreLib.onSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GameCoreLib.onSurfaceChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (m_GameNativeMsgProcessor != null) {
                m_GameNativeMsgProcessor.processMessages();
            }
            GameCoreLib.onDrawFrame();
        }
    };

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(renderer);
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void SetGameNativeMsgProcessor(GameNativeMsgProcessor processor) {
        m_GameNativeMsgProcessor = processor;
    }

    public void setGameResourcesReady(boolean ready) {
        GameCoreLib.setGameResourcesReady(ready);
    }

    public void setMoreGamesShownFlag() {
        GameCoreLib.setMoreGamesShown();
    }

    public void onViewPermissionReady() {
        GameCoreLib.onViewPermissionReady();
    }

    public void onAnalyticsReady() {
        GameCoreLib.onAnalyticsReady();
    }

    public void onFocusChanged(boolean hasFocus) {
        GameCoreLib.onFocusChanged(hasFocus);
    }

    @Override
    public void onPause() {
        super.onPause();
        GameCoreLib.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        GameCoreLib.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return m_GameInputProcessor.onTouchEvent(event);
    }
}
