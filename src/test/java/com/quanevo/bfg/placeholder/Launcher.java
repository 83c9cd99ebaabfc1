/*
 * Test harness shared by the other tests. reset clears the static state they read, launch builds
 * GameActivity through Robolectric and waits for the game, frame renders one frame by hand, and
 * useLocalTesting with push prepares a pack for local asset-delivery testing. idleUntil is the
 * polling loop that lets main-looper work and background threads progress. controller keeps the
 * last launch, so tests can drive its lifecycle.
 */
package com.quanevo.bfg.placeholder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import android.view.View;

import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.bfg.placeholder.helpers.SoundSystem;
import com.quanevo.bfg.placeholder.resources.playAssetDelivery.PlayAssetDeliveryFragment;
import com.quanevo.cc5.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Launches the game for tests and the start command, and does bundletool's part of Play Asset
 * Delivery's local testing: switches the library to its local-testing mode and pushes a pack
 * where Play would take it from.
 */
public class Launcher {
    /**
     * Set only by launch, so tests that build activities themselves leave it pointing at the last
     * launched one.
     */
    public static ActivityController<GameActivity> controller;

    /** Clears what the stand-ins and statics kept, and Play Core's setup kept for the JVM. */
    public static void reset() throws Exception {
        GameCoreLib.reset();
        AnalyticsWrapper.reset();
        GameActivity.m_bIsMoregamesShown = false;
        GameActivity.m_nUnlockState = 0;
        // Unlock comes before unmute because a locked SoundSystem ignores mute changes.
        SoundSystem.unlock();
        SoundSystem.unmute();
        // The percent lives in the fragment's companion and would otherwise carry over between
        // tests.
        PlayAssetDeliveryFragment.Companion.updatePercent(0.0);
        Field setup = Class.forName("com.google.android.play.core.assetpacks.db").getDeclaredField("a");
        setup.setAccessible(true);
        setup.set(null, null);
    }

    /** Launches GameActivity as a device does and waits until the game is built. */
    public static GameActivity launch() throws Exception {
        reset();
        // setup runs create, start, resume and visible.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        idleUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE, 20);
        // Activities started during launch are dropped, so a test's next started activity is its
        // own.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /** Runs the engine's render thread for one frame. */
    public static void frame(GameActivity activity) {
        // Calls the renderer on the calling thread, which is where queued engine messages are
        // flushed.
        activity.mView.getRenderer().onDrawFrame(null);
    }

    public static void useLocalTesting(Application app) throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        // push writes under this same local_testing directory name.
        info.applicationInfo.metaData.putString("local_testing_dir", "local_testing");
    }

    /** A pack APK holding assets/<file> with the given text, entries stored as Play needs them. */
    public static void push(Application app, String pack, String file, String text) throws Exception {
        File dir = new File(app.getExternalFilesDir(null), "local_testing");
        dir.mkdirs();
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, pack + "-master.apk")))) {
            ZipEntry entry = new ZipEntry("assets/" + file);
            // A STORED entry must have its size and CRC set before putNextEntry, or
            // ZipOutputStream throws. For example, "the first level" is 15 bytes, and those same
            // bytes feed the CRC.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }
    }

    /** Runs the main looper until the condition holds or the seconds are over. */
    public static boolean idleUntil(BooleanSupplier condition, double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle and check after the deadline means work finished by that final idle still
        // counts. A timeout returns false instead of throwing.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
