package com.quanevo.bfg.placeholder.helpers;

import com.quanevo.bfg.placeholder.GameCoreLib;

/**
 * The game's sound switch. While locked, mute and unmute change nothing.
 */
public class SoundSystem {
    private static boolean muted = false;
    private static boolean locked = false;

    public static synchronized void mute() { setMuted(true); }
    public static synchronized void unmute() { setMuted(false); }
    public static synchronized void lock() { locked = true; }
    public static synchronized void unlock() { locked = false; }
    public static synchronized boolean isMuted() { return muted; }

    private static void setMuted(boolean mute) {
        if (locked || muted == mute) {
            return;
        }
        muted = mute;
        GameCoreLib.setSoundMuted(mute);
    }
}
