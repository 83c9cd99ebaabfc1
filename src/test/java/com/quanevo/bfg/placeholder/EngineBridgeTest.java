/*
 * Checks what GameActivity forwards to the engine, read back as GameCoreLib's told lines. It
 * covers queued messages flushed once per frame, the stored unlock state, keys, touches and back,
 * the view lifecycle, sound muting around the download screen, network availability, and the
 * first-run flag on exit. toldSince slices off what the launch itself told, so each test compares
 * only its own lines.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quanevo.bfg.placeholder.helpers.SoundSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EngineBridgeTest {

    private static List<String> toldSince(int from) {
        List<String> told = GameCoreLib.getTold();
        return told.subList(from, told.size());
    }

    @Test
    public void messagesReachTheEngineInOrderOncePerFrame() throws Exception {
        // The unlock state is read from these preferences at launch; a stored 2 makes the first
        // frame send message 1000 with argument 2.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.quanevo.bfg.placeholder.GameActivity", 0)
                .edit().putInt("com.quanevo.cc5.unlock", 2).commit();
        GameActivity activity = Launcher.launch();
        activity.m_GameNativeMsgProcessor.pushMessage(7);
        activity.m_GameNativeMsgProcessor.pushMessage(8, "a");
        activity.m_GameNativeMsgProcessor.pushMessage(9, "b", "c");
        int from = GameCoreLib.getTold().size();
        Launcher.frame(activity);
        // The unlock message goes first, queued messages follow in push order with their string
        // arguments joined by spaces, and onDrawFrame comes last. The second frame shows that the
        // queue is drained and the unlock is not sent again.
        assertEquals(Arrays.asList("message 1000 2", "message 7", "message 8 a", "message 9 b c", "onDrawFrame"),
                toldSince(from));
        Launcher.frame(activity);
        assertEquals(Arrays.asList("onDrawFrame"), toldSince(from + 5));
    }

    @Test
    public void aZeroUnlockStateIsNotSent() throws Exception {
        GameActivity activity = Launcher.launch();
        Launcher.frame(activity);
        // With no stored value, the unlock state stays 0 and no message 1000 is sent.
        assertFalse(GameCoreLib.getTold().toString().contains("message 1000"));
        assertEquals(0, GameActivity.m_nUnlockState);
    }

    @Test
    public void keysTouchesAndBackReachTheEngine() throws Exception {
        GameActivity activity = Launcher.launch();
        int from = GameCoreLib.getTold().size();
        for (int key : new int[]{KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        long now = SystemClock.uptimeMillis();
        activity.mView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        Launcher.frame(activity);
        // KEYCODE_A is 29 and KEYCODE_BACK is 4, and menu produces no line. Keys and the touch are
        // told at once, while back also queues message 1001, which only the frame delivers.
        assertEquals(Arrays.asList("keyDown 29", "keyUp 29", "keyDown 4", "keyUp 4", "touch 0 10.0,20.0",
                "message 1001", "onDrawFrame"), toldSince(from));
    }

    @Test
    public void viewCallsReachTheEngine() throws Exception {
        GameActivity activity = Launcher.launch();
        assertTrue(GameCoreLib.getTold().containsAll(Arrays.asList("onViewPermissionReady", "setGameResourcesReady false")));
        int from = GameCoreLib.getTold().size();
        activity.onWindowFocusChanged(false);
        Launcher.controller.pause();
        Launcher.controller.resume();
        // Focus loss, pause and resume are told in this order, with nothing in between.
        assertEquals(Arrays.asList("onFocusChanged false", "onPause", "onResume"), toldSince(from));
    }

    @Test
    public void soundIsMutedAndLockedWhileTheDownloadScreenIsUp() throws Exception {
        GameActivity activity = Launcher.launch();
        int from = GameCoreLib.getTold().size();
        activity.showAssetDownLoadUI();
        SoundSystem.unmute();
        // While the download screen is up, unmute is ignored, and while sound is locked, mute is
        // ignored. Only the two real state changes are told.
        assertTrue(SoundSystem.isMuted());
        activity.closeAssetDownLoadUI();
        assertFalse(SoundSystem.isMuted());
        SoundSystem.lock();
        SoundSystem.mute();
        assertFalse(SoundSystem.isMuted());
        SoundSystem.unlock();
        assertEquals(Arrays.asList("soundMuted true", "soundMuted false"),
                toldSince(from).stream().filter(told -> told.startsWith("soundMuted")).collect(Collectors.toList()));
    }

    @Test
    public void networkChangesReachTheEngineUntilStop() throws Exception {
        GameActivity activity = Launcher.launch();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // The network callback is registered asynchronously after launch, and the launch has
        // already told network unavailable.
        assertTrue(Launcher.idleUntil(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty(), 20));
        assertTrue(GameCoreLib.getTold().contains("network unavailable"));
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Uses the active network if Robolectric reports one, and otherwise a fresh network with
        // id 1.
        Network network = cm.getActiveNetwork() != null ? cm.getActiveNetwork() : ShadowNetwork.newInstance(1);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        int from = GameCoreLib.getTold().size();
        callback.onCapabilitiesChanged(network, validated);
        callback.onCapabilitiesChanged(network, validated);
        callback.onLost(network);
        callback.onCapabilitiesChanged(network, validated);
        callback.onBlockedStatusChanged(network, true);
        callback.onCapabilitiesChanged(network, validated);
        shadowOf(cm).setNetworkCapabilities(network, validated);
        callback.onLost(ShadowNetwork.newInstance(99));
        // Only changes in availability are told. The repeated validated report adds nothing, loss
        // and blocking each report unavailable, and the calls after the block add a single
        // available.
        assertEquals(Arrays.asList("network available", "network unavailable", "network available",
                "network unavailable", "network available"), toldSince(from));
        Launcher.controller.pause().stop();
        // Stopping unregisters the callback.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void exitStoresTheFirstRunFlag() throws Exception {
        GameActivity activity = Launcher.launch();
        activity.ExiGame();
        // Exit writes firstrun false to activity_pref; true is only the default used when the key
        // is absent.
        assertFalse(activity.getSharedPreferences("activity_pref", Context.MODE_PRIVATE).getBoolean("firstrun", true));
    }
}
