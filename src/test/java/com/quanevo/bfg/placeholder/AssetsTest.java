/*
 * Exercises asset delivery under Robolectric. It covers a launch without Play's local-testing
 * setup, a pack delivered through local testing and then found installed on the next launch, the
 * skip and cancel listeners, checkAssets before the assets manager exists, and the download screen
 * both as its own activity and inside the game. Each check reads GameCoreLib's told list, view
 * visibility and SoundSystem state.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.quanevo.bfg.placeholder.helpers.SoundSystem;
import com.quanevo.bfg.placeholder.resources.playAssetDelivery.PlayAssetDeliveryFragment;
import com.quanevo.bfg.placeholder.resources.playAssetDelivery.PlayAssetDeliveryUI;
import com.quanevo.cc5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

    private static boolean shown(GameActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void withoutPlayTheDownloadScreenShowsThenFails() throws Exception {
        GameActivity activity = Launcher.launch();
        List<String> told = GameCoreLib.getTold();
        // Without a pack, the game loads with loadVfs false, mutes and then unmutes sound, and
        // shows neither the download screen nor the GL surface. The resources path stays empty.
        assertTrue(told.contains("loadVfs false"));
        assertTrue(told.indexOf("soundMuted true") < told.indexOf("soundMuted false"));
        assertFalse(shown(activity, R.id.playAssetDeliveryFrag));
        assertFalse(shown(activity, R.id.glSurfaceView));
        assertFalse(told.contains("setGameResourcesReady true"));
        assertEquals("", activity.getExternalResourcesPathMainObb());
    }

    @Test
    public void aPackDeliveredByPlayMakesTheGameReady() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.reset();
        Launcher.useLocalTesting(app);
        Launcher.push(app, "game_assets", "level1.txt", "the first level");
        // Pausing the main looper before setup lets idleUntil drive the download step by step,
        // with up to 10 seconds allowed.
        shadowOf(Looper.getMainLooper()).pause();
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        assertTrue(Launcher.idleUntil(() -> GameCoreLib.getTold().contains("onAllAssetsDownloadComplete"), 10));
        double percent = PlayAssetDeliveryFragment.Companion.getPercent();
        // The percent is kept in the fragment's companion, so it can still be read after the
        // screen has closed.
        assertTrue(percent > 0 && percent <= 100);
        List<String> told = GameCoreLib.getTold();
        assertTrue(told.indexOf("onOneAssetDownloadComplete") < told.indexOf("onAllAssetsDownloadComplete"));
        assertTrue(told.contains("setGameResourcesReady true"));
        assertFalse(SoundSystem.isMuted());
        assertFalse(shown(activity, R.id.playAssetDeliveryFrag));
        assertTrue(shown(activity, R.id.glSurfaceView));
        assertTrue(shown(activity, R.id.moreGamesFrag));
        // The pack's assets/level1.txt ends up as level1.txt under the main OBB resources path.
        File level = new File(activity.getExternalResourcesPathMainObb(), "level1.txt");
        assertTrue(level.exists());

        // the next launch finds the pack installed: ready at once
        controller.pause().stop().destroy();
        // Only GameCoreLib is reset, not the whole of Launcher.reset, so the pushed pack and the
        // local-testing meta-data carry into the second launch.
        GameCoreLib.reset();
        GameActivity again = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The wait's result is not used, because the assertion below checks the same condition.
        Launcher.idleUntil(() -> GameCoreLib.getTold().contains("loadVfs true"), 20);
        assertTrue(GameCoreLib.getTold().contains("loadVfs true"));
        assertFalse(GameCoreLib.getTold().contains("onAssetsDownloadStart"));
        assertTrue(shown(again, R.id.glSurfaceView));
    }

    @Test
    public void aCancelledDownloadClosesTheScreenAndASkippedOneChangesNothing() throws Exception {
        GameActivity activity = Launcher.launch();
        activity.showAssetDownLoadUI();
        // A skip leaves the download screen up; a cancel closes it and unmutes sound.
        activity.gameAssetsManager.getOnDownloadSkippedListener().invoke();
        assertTrue(shown(activity, R.id.playAssetDeliveryFrag));
        activity.gameAssetsManager.getOnDownloadCanceledListener().invoke();
        assertFalse(shown(activity, R.id.playAssetDeliveryFrag));
        assertFalse(SoundSystem.isMuted());
    }

    @Test
    public void checkAssetsWaitsForTheGameThenChecksAgain() throws Exception {
        Launcher.reset();
        shadowOf(Looper.getMainLooper()).pause();
        // Only create runs, with the looper paused, so gameAssetsManager is not yet set when
        // checkAssets is first called, and that call starts no download.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
        activity.checkAssets();
        assertFalse(GameCoreLib.getTold().contains("onAssetsDownloadStart"));
        Launcher.idleUntil(() -> activity.gameAssetsManager != null, 20);
        int starts = (int) GameCoreLib.getTold().stream().filter("onAssetsDownloadStart"::equals).count();
        activity.checkAssets();
        // Once the manager exists, each checkAssets call starts exactly one more download.
        assertEquals(starts + 1, GameCoreLib.getTold().stream().filter("onAssetsDownloadStart"::equals).count());
    }

    @Test
    public void theDownloadScreenOpensOnItsOwnAndInTheGame() throws Exception {
        GameActivity activity = Launcher.launch();
        activity.PlayAssetDelivelyUI();
        // Launcher.launch cleared the activities started earlier, so the next one is the activity
        // that PlayAssetDelivelyUI started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayAssetDeliveryUI.class.getName(), started.getComponent().getClassName());
        PlayAssetDeliveryUI ui = Robolectric.buildActivity(PlayAssetDeliveryUI.class, started).setup().get();
        assertTrue(ui.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PlayAssetDeliveryFragment);

        activity.showPlayAssetDeliveryFragment();
        shadowOf(Looper.getMainLooper()).idle();
        // updatePercent on the companion reaches the fragment shown in the game, so 42.0 appears
        // as 42%.
        PlayAssetDeliveryFragment.Companion.updatePercent(42.0);
        PlayAssetDeliveryFragment fragment = (PlayAssetDeliveryFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("42%", fragment.getPercentText().getText().toString());
    }
}
