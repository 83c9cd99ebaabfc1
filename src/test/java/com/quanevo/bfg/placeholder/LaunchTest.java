/*
 * Checks the launch sequence: a progress screen comes first, and the game, its observers and the
 * engine setup are built later on the main looper. It also checks how ActivityObservable passes
 * lifecycle calls to its observers, and the start counter and failed-start report kept in
 * GameActivity's preferences.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.bfg.placeholder.billing.ActivityObservable;
import com.quanevo.bfg.placeholder.billing.ActivityObserver;
import com.quanevo.bfg.placeholder.billing.BillingService;
import com.quanevo.bfg.placeholder.notifications.NotificationsScheduler;
import com.quanevo.bfg.placeholder.resources.GameAssetsManager;
import com.quanevo.bfg.placeholder.videoAds.VideoAdsManager;
import com.quanevo.cc5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final String PREFS = "com.quanevo.bfg.placeholder.GameActivity";

    @Test
    public void launchShowsProgressThenBuildsTheGame() throws Exception {
        Launcher.reset();
        shadowOf(Looper.getMainLooper()).pause();
        // With the looper paused, only create runs, so the progress bar is visible and no billing
        // service exists yet.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        GameActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertNull(activity.getBillingService());

        controller.start().resume().visible();
        // The progress bar goes away when the game is built, which may take up to 20 seconds of
        // looper work.
        assertTrue(Launcher.idleUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE, 20));
        List<Class<?>> observers = new ArrayList<>();
        for (ActivityObserver observer : activity.m_Observable.getObservers()) {
            observers.add(observer.getClass());
        }
        // Observers are registered in this order, and every lifecycle call reaches them in that
        // order.
        assertEquals(Arrays.asList(BillingService.class, GameAssetsManager.class, VideoAdsManager.class,
                NotificationsScheduler.class), observers);
        assertSame(activity.m_BillingService, activity.getBillingService());
        assertNotNull(activity.getVideoAdsManager());
        assertTrue(GameCoreLib.getTold().containsAll(Arrays.asList("initAndroid", "loadVfs false")));
        // The launch asks for the notification permission.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void observableHandsEveryCallToEveryObserver() {
        List<String> calls = new ArrayList<>();
        // Built with null; the observers here never touch an activity.
        ActivityObservable observable = new ActivityObservable(null);
        for (String name : new String[]{"a", "b"}) {
            observable.addObserver(new ActivityObserver() {
                @Override public void onCreate() { calls.add(name + " create"); }
                @Override public void onStop() { calls.add(name + " stop"); }
                @Override public boolean onBackPressed() { calls.add(name + " back"); return name.equals("b"); }
            });
        }
        observable.onCreate();
        observable.onStop();
        assertTrue(observable.onBackPressed());
        // Each call reaches a and then b. A's false back answer does not keep the call from b, and
        // b's true makes the observable's answer true.
        assertEquals(Arrays.asList("a create", "b create", "a stop", "b stop", "a back", "b back"), calls);
    }

    @Test
    public void startsAreCountedAndAFailedStartIsReported() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Launcher.launch();
        // The first launch counts one start and reports FirstStart but not FailedStart.
        assertEquals(1, app.getSharedPreferences(PREFS, 0).getInt("startcount", 0));
        assertTrue(AnalyticsWrapper.getSent().contains("event FirstStart 6 1.0.6"));
        assertFalse(AnalyticsWrapper.getSent().contains("event FailedStart"));
        // the first start never reached its end: the flag it left is reported at the next start
        assertEquals(1, app.getSharedPreferences(PREFS, 0).getInt("starfailed", 0));

        // Launcher.reset does not clear preferences, so this second launch sees the count and the
        // flag left by the first.
        Launcher.launch();
        assertEquals(2, app.getSharedPreferences(PREFS, 0).getInt("startcount", 0));
        assertFalse(AnalyticsWrapper.getSent().toString().contains("FirstStart"));
        assertTrue(AnalyticsWrapper.getSent().contains("event FailedStart"));
    }
}
