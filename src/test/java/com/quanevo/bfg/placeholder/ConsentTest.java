/*
 * Checks the consent flow by device locale. With a German region, the consent form is shown and
 * analytics readiness waits for it. With no region, or with the default locale, no form appears,
 * the error case is reported and analytics is ready at once.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.quanevo.analytics.AnalyticsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private static long count(String line) {
        return GameCoreLib.getTold().stream().filter(line::equals).count();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void theFormAsksInTheEeaThenAdsAndTheAgreementFollow() throws Exception {
        GameActivity activity = Launcher.launch();
        activity.showConsentFormIfAvailable();
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(form.isShowing());
        // Analytics stays unready until the form is answered. Accepting sets DMA consent, and a
        // second request does not signal readiness again.
        assertEquals(0, count("onAnalyticsReady"));
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, AnalyticsWrapper.dmaConsent);
        assertTrue(AnalyticsWrapper.getSent().contains("event GDPRWindow window_GDPR_EU"));
        assertEquals(1, count("onAnalyticsReady"));
        activity.showConsentFormIfAvailable();
        assertEquals(1, count("onAnalyticsReady"));
        // The agreed event arrives asynchronously, so the looper is run for up to 15 seconds.
        assertTrue(Launcher.idleUntil(() -> AnalyticsWrapper.getSent().contains("event GDPRWindow agreed_GDPR_EU"), 15));
    }

    @Test
    public void outsideTheEeaThereIsNoFormAndAdsStartAtOnce() throws Exception {
        GameActivity activity = Launcher.launch();
        activity.showConsentFormIfAvailable();
        List<String> sent = AnalyticsWrapper.getSent();
        assertTrue(sent.contains("event GDPRWindow window_GDPR_error"));
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(1, count("onAnalyticsReady"));
        // The launch's resume and the teardown's pause and destroy reach analytics as onResume,
        // onPause and shutdown.
        Launcher.controller.pause().stop().destroy();
        assertTrue(AnalyticsWrapper.getSent().containsAll(List.of("onResume", "onPause", "shutdown")));
    }

    @Test
    @Config(qualifiers = "de")
    public void aFailedConsentRequestIsReported() throws Exception {
        Launcher.launch();
        assertTrue(AnalyticsWrapper.getSent().contains("event GDPRWindow window_GDPR_error"));
    }
}
