package com.quanevo.bfg.placeholder;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Passes the player's keys and touches to the engine.
 */
public class GameInputProcessor {
    public void onKeyDown(int keyCode, KeyEvent event) {
        GameCoreLib.onKey(keyCode, true);
    }

    public void onKeyUp(int keyCode, KeyEvent event) {
        GameCoreLib.onKey(keyCode, false);
    }

    public boolean onTouchEvent(MotionEvent event) {
        GameCoreLib.onTouch(event.getActionMasked(), event.getX(), event.getY());
        return true;
    }
}
