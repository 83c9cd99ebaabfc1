/*
 * Robolectric tests of the screens and platform calls GameActivity offers the engine: the
 * more-games screen, ad offers, the rate dialog, pages, mail, toasts, loading and progress views,
 * the support screen and the device facts the engine reads. Results are checked in two ways. One
 * is view visibility; the other is the intents the activity starts, which the shadow queues and
 * started hands out one at a time. Some cases register extra activities with the shadow package
 * manager so intents resolve as on a device that has, or lacks, a matching app.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quanevo.bfg.placeholder.UI.TryAnotherGames;
import com.quanevo.bfg.placeholder.support.ZohoDesk.ZohoDeskManager;
import com.quanevo.cc5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Idles the main looper first so that intents started from posted tasks are counted. It then
     * removes and returns the oldest started intent, or null when none is waiting.
     */
    private static Intent started(GameActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean shown(GameActivity activity, int id) {
        // True only for VISIBLE; INVISIBLE and GONE both count as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void moreGamesShowsOnceUntilThePlayerCloses() throws Exception {
        GameActivity activity = Launcher.launch();
        activity.onGameResourcesReady();
        shadowOf(Looper.getMainLooper()).idle();
        // The more-games screen must appear once resources are ready and the looper has run the
        // work that was posted.
        assertTrue(shown(activity, R.id.moreGamesFrag));
        // Buttons are reached by index within the screen's first child, so this depends on layout
        // order. The second child opens the developer page in the store, and the fourth closes the
        // screen.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.moreGamesFrag)).getChildAt(0);
        screen.getChildAt(1).performClick();
        assertEquals("market://dev?id=DEVELOPER_ID", started(activity).getDataString());
        // The size of the engine log is taken before the close click so that the first line the
        // click adds can be checked.
        int from = GameCoreLib.getTold().size();
        screen.getChildAt(3).performClick();
        assertFalse(shown(activity, R.id.moreGamesFrag));
        assertEquals("setMoreGamesShown", GameCoreLib.getTold().get(from));
        activity.onGameResourcesReady();
        // Once the screen has been closed, a second ready signal must leave it hidden.
        assertFalse(shown(activity, R.id.moreGamesFrag));
    }

    @Test
    public void adsOffersOpenTheirPages() throws Exception {
        GameActivity activity = Launcher.launch();
        String tracker = activity.acceptAdsOffer(1);
        // Offer 1 both returns a tracker URL and opens it, so the returned string must equal the
        // started intent's data.
        assertEquals(tracker, started(activity).getDataString());
        assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", activity.acceptAdsOffer(2));
        Intent page = started(activity);
        // Offer 2's page must open with no history, as a new document, in a separate task.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK,
                page.getFlags());
        assertEquals("", activity.acceptAdsOffer(4));
        Intent another = started(activity);
        // Offer 4 returns an empty string, starts TryAnotherGames and also shows the more-games
        // screen.
        assertEquals(TryAnotherGames.class.getName(), another.getComponent().getClassName());
        assertTrue(shown(activity, R.id.moreGamesFrag));
        assertEquals("", activity.acceptAdsOffer(9));

        // TryAnotherGames is built from the very intent offer 4 started, so it gets the extras it
        // was launched with.
        TryAnotherGames offer = Robolectric.buildActivity(TryAnotherGames.class, another).setup().get();
        // Its buttons are reached by index in the content view's first child. The first opens the
        // developer page, and the second must finish the activity.
        ViewGroup layout = (ViewGroup) ((ViewGroup) offer.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(0).performClick();
        assertEquals("market://dev?id=DEVELOPER_ID", shadowOf(offer).getNextStartedActivity().getDataString());
        layout.getChildAt(1).performClick();
        assertTrue(offer.isFinishing());

        activity.showMoreGames("GOOGLE_PLAY");
        // The GOOGLE_PLAY store name selects more_games_url_google from the string resources.
        assertEquals(activity.getString(R.string.more_games_url_google), started(activity).getDataString());
        activity.setIsMoreGamesCacheReady(true);
        // The flag is written to the static shared preferences under the key held in
        // m_IsMoreGamesCacheReady.
        assertTrue(GameActivity.m_SharedPreferences.getBoolean(GameActivity.m_IsMoreGamesCacheReady, false));
    }

    @Test
    public void rateDialogAnswersAndTheStoreFallback() throws Exception {
        GameActivity activity = Launcher.launch();
        activity.rateDialog();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral answer leaves the app unrated and starts nothing.
        assertFalse(activity.isAppRated());
        assertNull(started(activity));

        // no app takes the store's own link: the web page opens
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "Browser"));
        // The browser accepts only https VIEW intents in the default category. checkActivities
        // makes a start with no matching activity fail, so the store's own link fails and the
        // https rate URL is what gets started.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "Browser"), web);
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.rateDialog();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.rate_game_url_google), started(activity).getDataString());
        // After the positive answer the app counts as rated, so a later rateDialog must show no
        // new dialog and the shown count stays the same.
        assertTrue(activity.isAppRated());
        int dialogs = ShadowDialog.getShownDialogs().size();
        activity.rateDialog();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pagesMailToastsAndScreens() throws Exception {
        GameActivity activity = Launcher.launch();
        activity.showPage("https://example.org/help");
        // A page is opened as a VIEW intent carrying the same URL.
        assertEquals("https://example.org/help", started(activity).getDataString());
        activity.sendMail("support@example.org");
        Intent chooser = started(activity);
        // Mail goes through a chooser. The SEND intent sits in its EXTRA_INTENT with the address
        // as a one-element EXTRA_EMAIL array.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        activity.ShowToast("hello", Toast.LENGTH_LONG);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // Each view is checked in both directions, shown and then hidden again.
        activity.showLoadingScreen();
        assertTrue(shown(activity, R.id.loadingScreen));
        activity.removeLoadingScreen();
        assertFalse(shown(activity, R.id.loadingScreen));
        activity.showProgressBar();
        assertTrue(shown(activity, R.id.progressBar));
        activity.hideProgressBar();
        assertFalse(shown(activity, R.id.progressBar));
    }

    @Test
    public void supportRegistersOnceThenLogsIn() throws Exception {
        GameActivity activity = Launcher.launch();
        activity.showZohodesk();
        // lastAction is read between the two calls. The first call must register, and the second
        // must log in with the same identity that followed register, so that identity is kept
        // between calls.
        String first = ZohoDeskManager.getInstance().lastAction;
        activity.showZohodesk();
        assertTrue(first.startsWith("register "));
        assertEquals("login " + first.substring("register ".length()), ZohoDeskManager.getInstance().lastAction);
    }

    @Test
    public void whatTheEngineReads() throws Exception {
        GameActivity activity = Launcher.launch();
        // These values depend on the SDK level the test runs on and on the app's build settings.
        assertEquals("[Android. Version: VANILLA_ICE_CREAM]", activity.getVersionOS());
        assertEquals("6", activity.getAppVersionCode());
        assertEquals("1.0.6", activity.getAppVersionName());
        assertTrue(activity.isGoogleStore());
        assertFalse(activity.getGameName().isEmpty());

        // A home app is registered with a MAIN and HOME filter so that the launcher lookup
        // resolves to it. The reported name then starts with its package followed by a versionName
        // part.
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(home, filter);
        assertTrue(activity.getLauncherName().startsWith("com.example.home; versionName: "));
    }
}
