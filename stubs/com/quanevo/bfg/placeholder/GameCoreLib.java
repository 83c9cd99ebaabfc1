package com.quanevo.bfg.placeholder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's native engine (C++ core reached through JNI), which is not in this
 * source. It does no game work: it keeps every call it was told, in order, as one line each, so
 * that a run can show what the engine heard.
 */
public class GameCoreLib {
    private static final List<String> told = new ArrayList<>();

    public static synchronized void tell(String what) {
        told.add(what);
    }

    public static synchronized List<String> getTold() {
        return new ArrayList<>(told);
    }

    public static synchronized void reset() {
        told.clear();
    }

    public static void initAndroid() { tell("initAndroid"); }

    /** True when every resource path the activity gives (';'-separated) exists. */
    public static boolean loadVfs() {
        GameActivity activity = GameActivity.getGameActivity();
        String paths = activity == null ? "" : activity.getExternalResourcesPathMainObb();
        boolean found = !paths.isEmpty();
        for (String path : paths.split(";")) {
            found &= new File(path).exists();
        }
        tell("loadVfs " + found);
        return found;
    }

    public static void onAssetsDownloadStart() { tell("onAssetsDownloadStart"); }
    public static void onOneAssetDownloadComplete() { tell("onOneAssetDownloadComplete"); }
    public static void onAllAssetsDownloadComplete() { tell("onAllAssetsDownloadComplete"); }

    public static void onMessage(int id, String first, String second) {
        tell("message " + id + (first == null ? "" : " " + first) + (second == null ? "" : " " + second));
    }

    public static void onSurfaceCreated() { tell("onSurfaceCreated"); }
    public static void onSurfaceChanged(int width, int height) { tell("onSurfaceChanged " + width + "x" + height); }
    public static void onDrawFrame() { tell("onDrawFrame"); }
    public static void setGameResourcesReady(boolean ready) { tell("setGameResourcesReady " + ready); }
    public static void setMoreGamesShown() { tell("setMoreGamesShown"); }
    public static void onViewPermissionReady() { tell("onViewPermissionReady"); }
    public static void onAnalyticsReady() { tell("onAnalyticsReady"); }
    public static void onFocusChanged(boolean hasFocus) { tell("onFocusChanged " + hasFocus); }
    public static void onPause() { tell("onPause"); }
    public static void onResume() { tell("onResume"); }
    public static void onKey(int keyCode, boolean down) { tell((down ? "keyDown " : "keyUp ") + keyCode); }
    public static void onTouch(int action, float x, float y) { tell("touch " + action + " " + x + "," + y); }
    public static void setSoundMuted(boolean muted) { tell("soundMuted " + muted); }
}
