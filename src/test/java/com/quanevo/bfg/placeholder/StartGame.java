/*
 * A runnable walk-through of the start, not a check. It builds GameActivity one lifecycle step at
 * a time, then idles the main looper for five seconds of wall time and prints the screen state at
 * each change. printScreen keeps counters of what it has already printed, so each pass adds only
 * the new engine lines and asset-delivery log lines.
 */
package com.quanevo.bfg.placeholder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.bfg.placeholder.resources.playAssetDelivery.PlayAssetDeliveryFragment;
import com.quanevo.cc5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The game's start: launches GameActivity as a device does and prints what the player sees and
 * what the engine stand-in was told. Run it with `mvn -q test -Dtest=StartGame`; add
 * -Dpack=local to have the asset pack delivered by Play's local testing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    private GameActivity activity;
    /**
     * Empty at first, so the first screen line is always printed.
     */
    private String lastScreen = "";
    /**
     * Counts of engine lines and asset-delivery log lines already printed; each printScreen call
     * resumes from them.
     */
    private int toldShown = 0, logsShown = 0;

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private void printScreen(String when) {
        // The percent comes from PlayAssetDeliveryFragment's companion and is rounded to a whole
        // number, so 42.6 prints as 43%.
        String screen = "progress bar " + shown(activity.findViewById(R.id.progressBar))
                + ", download screen " + shown(activity.findViewById(R.id.playAssetDeliveryFrag))
                + String.format(" (%.0f%%)", PlayAssetDeliveryFragment.Companion.getPercent())
                + ", more-games screen " + shown(activity.findViewById(R.id.moreGamesFrag))
                + ", game view " + shown(activity.findViewById(R.id.glSurfaceView));
        List<String> told = GameCoreLib.getTold();
        for (; toldShown < told.size(); toldShown++) {
            System.out.println("    engine: " + told.get(toldShown));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PlayAssetDeliveryService");
        for (; logsShown < logs.size(); logsShown++) {
            System.out.println("    asset delivery: " + logs.get(logsShown).msg);
        }
        // The screen line is printed only when it has changed, so a long unchanged wait prints it
        // once rather than once per pass.
        if (!screen.equals(lastScreen)) {
            System.out.println("[" + when + "] " + screen);
            lastScreen = screen;
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.reset();
        if ("local".equals(System.getProperty("pack"))) {
            Launcher.useLocalTesting(app);
            Launcher.push(app, "game_assets", "level1.txt", "the first level");
            System.out.println("Asset pack game_assets pushed for Play's local testing");
        }
        // With the main looper paused, posted work does not run during create, so the created line
        // shows the state before any of it. idle then runs that work in steps.
        shadowOf(Looper.getMainLooper()).pause();
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        activity = controller.get();
        printScreen("created");
        controller.start().resume().visible();
        printScreen("resumed");
        // Each pass idles the looper, prints, and sleeps 10 ms so that background threads can
        // progress between passes, until five seconds of real time have gone.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            printScreen("running");
            Thread.sleep(10);
        }
        System.out.println("Resource paths: " + activity.getExternalResourcesPathMainObb());
        System.out.println("Analytics got: " + AnalyticsWrapper.getSent());
    }
}
