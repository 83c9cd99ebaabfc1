/*
 * Hosts the game's activity and ties the Android lifecycle to the game view, a native message
 * processor and a set of service observers. onCreate builds the views and helpers and starts the
 * advertising-ID lookup. When the A/B test setup calls back, it posts createMainGame,
 * permissionIsGranted and hideProgressBar to the main thread in that order. createMainGame
 * registers billing, asset download, video ad and notification observers with an
 * ActivityObservable, and the lifecycle overrides forward to it. The game is driven by numeric
 * message codes: 1000 for unlock state, 1001 for the quit dialog and 6000 for purchase results.
 * Consent is fetched at creation, the form is shown on request, and the mobile ads SDK starts only
 * once ad requests are allowed.
 */
package com.quanevo.bfg.placeholder;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;

import com.quanevo.abtests.abtestsClass;
import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.analytics.AppAnalytics.Events.FailedStartEvent;
import com.quanevo.analytics.AppAnalytics.Events.FirstStartEvent;
import com.quanevo.analytics.AppAnalytics.Events.gdpr.GDPRWindowEvent;
import com.quanevo.bfg.placeholder.UI.MoreGamesFragment;
import com.quanevo.bfg.placeholder.UI.RateDialogFactory;
import com.quanevo.bfg.placeholder.UI.TryAnotherGames;
import com.quanevo.bfg.placeholder.billing.ActivityObservable;
import com.quanevo.bfg.placeholder.billing.BillingService;
import com.quanevo.bfg.placeholder.billing.StoreItem;
import com.quanevo.bfg.placeholder.helpers.SoundSystem;
import com.quanevo.bfg.placeholder.network.NetworkManager;
import com.quanevo.bfg.placeholder.notifications.NotificationsScheduler;
import com.quanevo.bfg.placeholder.resources.GameAssetsManager;
import com.quanevo.bfg.placeholder.resources.GameAssetsProvider;
import com.quanevo.bfg.placeholder.resources.playAssetDelivery.PlayAssetDeliveryFragment;
import com.quanevo.bfg.placeholder.resources.playAssetDelivery.PlayAssetDeliveryUI;
import com.quanevo.bfg.placeholder.server.RequestToServer;
import com.quanevo.bfg.placeholder.support.ZohoDesk.ZohoDeskManager;
import com.quanevo.bfg.placeholder.videoAds.VideoAdsManager;
import com.quanevo.cc5.R;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class GameActivity extends FragmentActivity {

    private static final String LOG_TAG = "GameActivity";
    /**
     * A separate private store named activity_pref; in the shown code it holds only the first-run
     * flag written by ExiGame.
     */
    protected SharedPreferences prefs = null;
    /**
     * Set in onCreate and cleared in onDestroy, so getGameActivity returns null before creation
     * and after destruction; static code and callbacks reach the activity through it.
     */
    protected static GameActivity gameActivity;
    public static final String m_RateCount = "rate_count";
    public static final String m_PurchaseCount = "purchase_count";
    /**
     * Activity-private preferences, assigned in onCreate. They hold the failed-start flag, the
     * launch and purchase counters, the more-games flag and unlock values keyed by package name
     * plus a suffix.
     */
    public static SharedPreferences m_SharedPreferences;
    public static final String m_StartFailed = "starfailed";
    public static final String m_StartCountID = "startcount";
    private static final String m_FirstRunID = "firstrun";
    public static final String m_IsMoreGamesCacheReady = "IsMoreGamesCacheReady";
    public static final String m_MoreGamesUpdated_at = "MoreGamesUpdated_at";
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int REQUEST_READ_WRITE = 200;
    /**
     * Values stored under the .unlock key and mirrored in m_nUnlockState; loadUnlockState sends a
     * positive one to the game.
     */
    class GameUnlockState {
        public static final int NONE = 0;
        public static final int PLAY_WITH_ADS = 1;
        public static final int COLLECTORS_EDITION = 2;
        public static final int DELUXE_EDITION = 3;
    }

    /**
     * A static copy of the unlock state, refreshed by loadUnlockState, saveUnlockState and
     * deUnlockGame.
     */
    public static int m_nUnlockState = GameUnlockState.NONE;

    protected BillingService m_BillingService;
    protected ActivityObservable m_Observable;
    protected VideoAdsManager m_VideoAdsManager;
    public GameNativeMsgProcessor m_GameNativeMsgProcessor;

    public Permission mPermissions;
    private RateDialogFactory m_RateDialogFactory;
    protected ViewGroup mLayout;
    public GameView mView;
    private RelativeLayout progressBarLayout;
    private ConsentForm consentForm;
    private ConsentInformation consentInformation;
    private FragmentContainerView m_moreGamesFrag;
    /**
     * Static, so it outlives this activity instance. It is set when the more-games screen finishes
     * and read by onGameResourcesReady to decide whether to show that screen again.
     */
    public static boolean m_bIsMoregamesShown = false;
    /**
     * The status read when the consent form closes. It stays 0 until then, which matches neither
     * NOT_REQUIRED nor OBTAINED, so the delayed agreement events are not sent.
     */
    private int consentStatus = 0;
    private Object lock = new Object();
    /**
     * Guard for permissionIsGranted: a call made while one is in progress returns at once.
     */
    private boolean isPermissionCheckRunning = false;
    private NetworkManager mNetworkManager = null;
    /**
     * The first initializeMobileAdsSdk call flips this; later calls see true and return, so ads
     * SDK setup runs once per activity instance.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    public final String TAG = this.getClass().getSimpleName();

    static public GameActivity getGameActivity() {
        return gameActivity;
    }

    /**
     * Manager which provide interface for handle game resources
     */
    protected GameAssetsManager gameAssetsManager;

    /**
     * FragmentManager
     */
    private FragmentManager fragmentManager;

    /**
     * Views which used for PlayAssetDelivery
     */
    private FragmentContainerView m_playAssetDeliveryFrag;

    /**
     * Image could be presented to user on short period of time.
     * Should be removed at the finish of app startup
     */
    private ImageView m_loadingScreenView;

    /**
     * Saved instance state passed to onCreate
     */
    public Bundle m_SaveBundle;

    @Override
    protected void onCreate(Bundle activityState) {
        Log.d(LOG_TAG, "onCreate");

        // Kept for code that needs the restore bundle after onCreate returns.
        m_SaveBundle = activityState;
        prefs = this.getSharedPreferences("activity_pref", Context.MODE_PRIVATE);
        m_SharedPreferences = getPreferences(MODE_PRIVATE);
        super.onCreate(activityState);
        gameActivity = this;
        setContentView(R.layout.main_activity);
        this.progressBarLayout = findViewById(R.id.progressBar);
        // The progress bar stays up until the posted startup block calls hideProgressBar.
        showProgressBar();

        fragmentManager = getSupportFragmentManager();

        /**
         * Create views which could be used for PlayAssetDelivery
         */
        m_playAssetDeliveryFrag = findViewById(R.id.playAssetDeliveryFrag);
        m_loadingScreenView = findViewById(R.id.loadingScreen);

        mNetworkManager = new NetworkManager(this);

        m_moreGamesFrag = findViewById(R.id.moreGamesFrag);

        mView = findViewById(R.id.glSurfaceView);

        // A nonzero value left from the previous launch is reported as a failed start before the
        // flag is set again below.
        if (m_SharedPreferences.getInt(m_StartFailed,0) > 0)
        {
            new FailedStartEvent(GameActivity.getGameActivity()).sendEvent();
        }
        // mark the start as in progress; a nonzero value found at the next start is reported as a failed start
        SharedPreferences.Editor editor = m_SharedPreferences.edit();
        editor.putInt(m_StartFailed,1);
        editor.apply();

        // The observable fans lifecycle events out to the services that createMainGame registers
        // later.
        m_Observable = new ActivityObservable(this);

        m_GameNativeMsgProcessor = new GameNativeMsgProcessor();

        mPermissions = new Permission(this);

        checkPermissionForNotifications();

        // Android P supports cutout area
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A fresh LayoutParams with short-edges cutout mode lets the window draw into the
            // display cutout on the short edges.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // The view gets the same processor that pushMessage and the purchase callbacks use.
        mView.SetGameNativeMsgProcessor(m_GameNativeMsgProcessor);

        mLayout = findViewById(R.id.mLayout);

        // The advertising ID is fetched off the main thread. shutdown lets the submitted task
        // finish and then frees the executor thread.
        GetGAIDTask getGAIDTask = new GetGAIDTask();
        ExecutorService gaidExecutor = Executors.newSingleThreadExecutor();
        getGAIDTask.executeOnExecutor(gaidExecutor);
        gaidExecutor.shutdown();

        // The rest of startup waits for the A/B test setup callback. Posting to the main looper
        // runs that work on the UI thread, whichever thread the callback comes from.
        // createMainGame must run first because permissionIsGranted calls
        // gameAssetsManager.startProcess, and that field is null until createMainGame sets it.
        abtestsClass.staticFields.initClass(this, () -> {

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                createMainGame();
                permissionIsGranted();
                hideProgressBar();
            }, 0);

            return null;
        });
    }

    /**
     * Called when the more-games screen finishes. It hides the container and tells the view; the
     * static flag keeps onGameResourcesReady from showing the screen again.
     */
    public void runGameAfterMoreGamesIsShown() {
        m_bIsMoregamesShown = true;
        m_moreGamesFrag.setVisibility( View.GONE );
        mView.setMoreGamesShownFlag();
    }

    /**
     * Builds the services that need the activity, registers them with m_Observable and then calls
     * its onCreate. Listeners on the asset manager connect download progress and results to the UI
     * and the game.
     */
    void createMainGame() {
        m_RateDialogFactory = new RateDialogFactory();
        RequestConsent();

        m_BillingService = new BillingService(this);
        m_Observable.addObserver(m_BillingService);

        gameAssetsManager = new GameAssetsManager(this);

        // Progress is posted with runOnUiThread, so the fragment is updated on the UI thread
        // whatever thread reports it.
        gameAssetsManager.setOnDownloadStateUpdateListener(i -> {
            runOnUiThread(() -> PlayAssetDeliveryFragment.Companion.updatePercent(i));
            return null;
        });

        gameAssetsManager.setOnDownloadStartListener(() -> {
            GameCoreLib.onAssetsDownloadStart();

            return null;
        });

        // Order matters here: the download UI closes, the view is marked ready (and more-games may
        // show), then the game is notified.
        gameAssetsManager.setOnAllAssetsDownloadCompleteListener(() -> {
            closeAssetDownLoadUI();
            onGameResourcesReady();
            GameCoreLib.onAllAssetsDownloadComplete();
            return null;
        });

        gameAssetsManager.setOnOneAssetDownloadCompleteListener(() -> {
            GameCoreLib.onOneAssetDownloadComplete();
            return null;
        });

        // Cancel and failure only close the download UI. Resources are not marked ready, so the
        // view keeps the not-ready state set by onGameResourcesNotReady.
        gameAssetsManager.setOnDownloadCanceledListener(() -> {
            closeAssetDownLoadUI();
            return null;
        });

        gameAssetsManager.setOnDownloadFailedListener(() -> {
            closeAssetDownLoadUI();
            return null;
        });

        gameAssetsManager.setOnDownloadSkippedListener(() -> null);

        m_Observable.addObserver(gameAssetsManager);

        m_VideoAdsManager = new VideoAdsManager();
        m_Observable.addObserver(m_VideoAdsManager);

        NotificationsScheduler notificationsScheduler = new NotificationsScheduler();
        m_Observable.addObserver(notificationsScheduler);

        // Sent after every observer is registered, so all four receive the create event.
        m_Observable.onCreate();

        // Uses m_GameNativeMsgProcessor, which onCreate created before this method was posted.
        loadUnlockState();

        // count app launches
        int startCount = m_SharedPreferences.getInt(m_StartCountID, 0);
        startCount++;
        SharedPreferences.Editor editor = m_SharedPreferences.edit();
        editor.putInt(m_StartCountID, startCount);
        editor.apply();

        // if this is first run, send FirstStart event
        if (startCount == 1)
        {
            new FirstStartEvent(GameActivity.getGameActivity(), getAppVersionCode(), getAppVersionName()).sendEvent();
        }
    }

    /**
     * From API 33, posting notifications is a runtime permission, so it is requested through
     * Permission. All callbacks are empty, and the two denial ones return false. Older versions
     * ask nothing.
     */
    private void checkPermissionForNotifications(){
        if (Build.VERSION.SDK_INT >= 33) {

            mPermissions.getPermission("android.permission.POST_NOTIFICATIONS", new PermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                }

                @Override
                public boolean onPermissionDisabled(String permission) {
                    return false;
                }

                @Override
                public boolean onPermissionPreviouslyDenied(String permission) {
                    return false;
                }
            });

        }
    }

    /**
     * Refreshes consent information. When consent is REQUIRED, the form is only loaded here;
     * showConsentFormIfAvailable shows it later. Errors are logged and reported as a GDPR error
     * event.
     */
    private void RequestConsent(){
        ConsentRequestParameters request = new ConsentRequestParameters
                .Builder()
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
            this,
            request,
            () -> {
                    int resultStatus = consentInformation.getConsentStatus();
                    Log.d(TAG, "Current GDPR consent status: " + resultStatus);
                    switch (resultStatus) {
                        case ConsentInformation.ConsentStatus.REQUIRED:
                            Log.d(TAG, "Consent is required but not obtained.");
                            // GDPR window required
                            loadConsentForm();
                            break;
                        case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                            // consent is not required. No need for a window and handling changes
                            Log.d(TAG, "Consent is not required.");
                            break;
                        case ConsentInformation.ConsentStatus.OBTAINED:
                            Log.d(TAG, "Consent already obtained.");
                            break;
                        default:
                            Log.d(TAG, "Unknown consent status.");
                            // Error getting consent status.
                            break;
                    }
                },
                formError -> {
                    // Handle the error.
                    Log.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                    new GDPRWindowEvent("window_GDPR_error", this).sendEvent();
                });
    }

    /**
     * Stores the loaded form in consentForm. Until this succeeds, showConsentFormIfAvailable finds
     * null and reports an error.
     */
    private void loadConsentForm() {
        UserMessagingPlatform.loadConsentForm(
                this,
                consentForm -> {
                    this.consentForm = consentForm;
                    Log.d(TAG, "GDPR form loaded");
                },
                formError -> {
                    // Handle the error.
                    Log.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                    new GDPRWindowEvent("window_GDPR_error", this).sendEvent();
                }
        );
    }

    /**
     * Shows the loaded form on the UI thread. When it closes, the new status selects the DMA setup
     * and the analytics event, and ads start if allowed. With no form loaded, an error event is
     * sent instead.
     */
    public void showConsentFormIfAvailable(){
        if(consentForm != null) {
            runOnUiThread(() -> {
                consentForm.show(
                        this,
                        formError -> {
                            // Saved in the field so the delayed event thread in
                            // initializeMobileAdsSdk can read it.
                            consentStatus = consentInformation.getConsentStatus();
                            Log.d(TAG, "GDPR status: " + consentStatus);
                            if (consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                                App.getApp().initDMASystem(true);
                                new GDPRWindowEvent("window_GDPR_EU", this).sendEvent();
                            } else if (consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                                App.getApp().initDMASystem(false);
                            } else {
                                new GDPRWindowEvent("window_GDPR_not_showing", this).sendEvent();
                            }
                            if(consentInformation.canRequestAds()) {
                                initializeMobileAdsSdk();
                            }
                        });
            });
        }
        else{
            Log.w(TAG, "GDPR form not loaded yet");
            new GDPRWindowEvent("window_GDPR_error", this).sendEvent();
        }
        // Checked right away as well, so ads can start even when no form is shown, for example
        // when consent was obtained earlier. The AtomicBoolean stops a second start after the form
        // closes.
        if(consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    private void initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK on a background thread.
        new Thread(() -> MobileAds.initialize(this, initializationStatus -> {})).start();
        // Called right after the init thread starts, not when initialization finishes.
        mView.onAnalyticsReady();
        // After a 10 second sleep on its own thread, one event is posted to the UI thread based on
        // consentStatus at that moment: NOT_REQUIRED sends agreed_GDPR, OBTAINED sends
        // agreed_GDPR_EU, and anything else sends nothing.
        Runnable request = () -> {
            try {
                Thread.sleep(10000);
                runOnUiThread(() -> {
                    if(consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED){
                        new GDPRWindowEvent("agreed_GDPR", this).sendEvent();
                    }
                    else if(consentStatus == ConsentInformation.ConsentStatus.OBTAINED){
                        new GDPRWindowEvent("agreed_GDPR_EU", this).sendEvent();
                    }
                });
            }
            catch (InterruptedException ee) {
                Log.e(TAG, "Error sending events agreed_GDPR(EU)");
            }
        };
        new Thread(request).start();
    }

    public void showProgressBar() {
        progressBarLayout.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBarLayout.setVisibility(View.GONE);
    }

    /**
     * Replaces whatever is in fragment_container with a new PlayAssetDeliveryFragment built from
     * its class; reordering is allowed so the manager can optimize the transaction.
     */
    public void showPlayAssetDeliveryFragment() {
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, PlayAssetDeliveryFragment.class, null)
                .setReorderingAllowed(true)
                .commit();
    }

    /**
     * Posts to the UI thread, so callers on other threads can use it. The context is the static
     * instance read when the toast runs.
     */
    public void ShowToast(final String text, final int duration)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Toast.makeText(GameActivity.getGameActivity(), text, duration).show();
            }
        });
    }

    public void pushMessage(int code) {
        m_GameNativeMsgProcessor.pushMessage(code);
    }

    public BillingService getBillingService() {
        return m_BillingService;
    }

    public VideoAdsManager getVideoAdsManager() {
        return m_VideoAdsManager;
    }

    /**
     * The fixed name, version code "6" and version name are hard-coded; FirstStartEvent sends the
     * version code and name.
     */
    public String getGameName()
    {
        return "Hidden - Salem 1 f2p";
    }

    public String getAppVersionCode() {
        return String.valueOf(6);
    }

    public String getAppVersionName() {
        return "1.0.6";
    }

    /**
     * Writes only when the value changes, which skips a redundant preference write.
     */
    public void setIsMoreGamesCacheReady(final boolean isMoreGamesCacheReady)
    {
        boolean oldValue = m_SharedPreferences.getBoolean(m_IsMoreGamesCacheReady, false);
        if (isMoreGamesCacheReady!=oldValue)
        {
            SharedPreferences.Editor editor = m_SharedPreferences.edit();
            editor.putBoolean(m_IsMoreGamesCacheReady, isMoreGamesCacheReady);
            editor.apply();
        }
    }

    /**
     * Resolves the default home-screen activity and returns its package with version name and
     * code, for example "pkg; versionName: 1.2; versionCode: 12". If the package lookup fails, the
     * result is an error text starting with "; " and without the package.
     */
    public String getLauncherName()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo res = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String launcherPackage = res.activityInfo.packageName;
        String launcherInfo = "";
        try {
            int versionCode = getPackageManager().getPackageInfo(res.activityInfo.packageName, 0).versionCode;
            launcherInfo =  launcherPackage + "; versionName: "+getPackageManager().getPackageInfo(res.activityInfo.packageName, 0).versionName + "; versionCode: " + Integer.toString(versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            launcherInfo = "; exception was thrown during getPackageInfo from Launcher: "+e.getMessage();
        }
        return launcherInfo;
    }

    /**
     * Clears all three unlock SKUs: zeros their stored ints, asks billing to consume each one and
     * resets the static state to NONE. Needs m_BillingService, which createMainGame creates.
     */
    public void deUnlockGame()
    {
        String[] sku = {getPackageName() + ".unlock", getPackageName() + ".deluxe", getPackageName() + ".dop"};
        SharedPreferences.Editor editor = m_SharedPreferences.edit();
        for (int i = 0; i < sku.length; i++) {
            editor.putInt(sku[i], 0);
        }
        editor.apply();

        for (String skuToBuy : sku) {
            m_BillingService.consume(skuToBuy);
        }

        m_nUnlockState = GameUnlockState.NONE;
    }

    public void unlockGame(String sku_id)
    {
        m_BillingService.purchase(sku_id, "");
    }

    /**
     * Reports a purchase result to the game as one 6000 message per SKU, with the billing response
     * code converted to the game's purchase state. A null array sends a single 6000 message with
     * state "11" and no product; an empty array sends nothing.
     */
    public void nativeCheckPurchase(final int responceCode, String[] sku)
    {
        if (sku == null)
        {
            GameActivity.getGameActivity().m_GameNativeMsgProcessor.pushMessage(6000,
                    String.valueOf(11), "");
            return;
        }
        String baseSku = getPackageName() + ".unlock";
        for(int i = 0; i < sku.length; i++)
        {
            // The counter goes up once per SKU in the array, so a successful result for two SKUs
            // adds 2.
            if (responceCode == 0)
            {
                // count successful purchases
                int purchaseCount = m_SharedPreferences.getInt(m_PurchaseCount, 0);
                purchaseCount++;
                SharedPreferences.Editor editor = m_SharedPreferences.edit();
                editor.putInt(m_PurchaseCount, purchaseCount);
                editor.apply();
            }
            final String productId = sku[i];
            final int responce = GameNativeMsgProcessor.IAPPurchaseState.FromInAppBillingResponceCodeToAPPurchaseState(responceCode);
            boolean successfullyStartedExecution = true;
            // If queuing the message throws, a fallback 6000 message with state "11" and an empty
            // product is pushed instead.
            try {
                m_GameNativeMsgProcessor.pushMessage(6000,
                        String.valueOf(responce), productId);
            } catch(Exception e) {
                successfullyStartedExecution = false;
                e.printStackTrace();
            }

            if(!successfullyStartedExecution){
                m_GameNativeMsgProcessor.pushMessage(6000,
                        String.valueOf(11), "");
            }
        }
    }

    /**
     * Reads the state stored under <package>.unlock, which is 0 when absent. Only a positive value
     * is sent to the game as message 1000; the static state is updated either way.
     */
    public void loadUnlockState()
    {
        String unlockSku = getPackageName() + ".unlock";
        int state = m_SharedPreferences.getInt(unlockSku, 0);
        if (state > 0)
        {
            m_GameNativeMsgProcessor.pushMessage(1000, String.valueOf(state));
        }
        m_nUnlockState = state;
    }

    /**
     * Writes only on change and uses commit, so the value is on disk when this returns. The static
     * state is set even when nothing was written.
     */
    public void saveUnlockState(final int unlockState)
    {
        String unlockSku = getPackageName() + ".unlock";
        if (m_SharedPreferences.getInt(unlockSku, 0) != unlockState)
        {
            // Save the unlock state to shared settings
            SharedPreferences.Editor editor = m_SharedPreferences.edit();
            editor.putInt(unlockSku, unlockState);
            editor.commit();
        }
        m_nUnlockState = unlockState;
    }

    public boolean isAppRated() {
        int neverOfferDialogAgain = m_SharedPreferences.getInt("never_rate_dialog", 0); //nonzero once the rate dialog should no longer be offered
        return neverOfferDialogAgain > 0;
    }

    /**
     * Does nothing once never_rate_dialog is positive; otherwise the factory built in
     * createMainGame starts the dialog.
     */
    public void rateDialog() {
        int neverOfferDialogAgain = m_SharedPreferences.getInt("never_rate_dialog", 0); //nonzero once the rate dialog should no longer be offered
        if (neverOfferDialogAgain > 0) {
            return;
        }
        m_RateDialogFactory.StartRateDialogActivity();
    }

    /**
     * Opens PlayAssetDeliveryUI as its own activity, whereas showPlayAssetDeliveryFragment uses a
     * fragment.
     */
    public void PlayAssetDelivelyUI() {

        Intent intent = new Intent(this, PlayAssetDeliveryUI.class);
        safedk_GameActivity_startActivity(this, intent);

    }

    /**
     * Opens the in-app store rating link; if no activity can handle it, the web rating link is
     * opened instead. The flavor test compares two equal literals, so the Google strings are used.
     */
    public void rateApp() {
        boolean googlePlayFlavor =
                "GOOGLE_PLAY".equals("GOOGLE_PLAY");
        try {
            int intentUrl = R.string.rate_game_inapp_url_amazon;
            if (googlePlayFlavor) {
                intentUrl = R.string.rate_game_inapp_url_google;
            }
            safedk_GameActivity_startActivity(this, openIntentForUrl(getResources().getString(intentUrl)));
        } catch (android.content.ActivityNotFoundException ex) {
            int intentUrl = R.string.rate_game_url_amazon;
            if (googlePlayFlavor) {
                intentUrl = R.string.rate_game_url_google;
            }
            safedk_GameActivity_startActivity(this, openIntentForUrl(getResources().getString(intentUrl)));
        }
    }

    /**
     * Builds a VIEW intent. NO_HISTORY keeps the opened activity out of the back stack once the
     * user leaves it, and NEW_DOCUMENT with MULTIPLE_TASK opens it in a new task each time.
     */
    private Intent openIntentForUrl(String intentUrl) {
        Uri url = Uri.parse(String.format("%s", intentUrl));
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    public void showPage(String url) {
        safedk_GameActivity_startActivity(this, openIntentForUrl(url));
    }

    /**
     * Cases 1 to 3 open a fixed page and return its URL. Case 4 opens TryAnotherGames and then the
     * more-games fragment, case 5 shows only the fragment, and cases 4, 5 and any other value
     * return an empty string.
     */
    public String acceptAdsOffer(int type) {
        String url = "";
        switch (type) {
            case 1:
                url = "https://app.adjust.com/ADJUST_TRACKER_TOKEN?campaign=test&creative=trailer";
                showPage(url);
                return url;
            case 2:
                url = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";
                showPage(url);
                return url;
            case 3:
                url = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";
                showPage(url);
                return url;
            case 4:
                showAnotherGames();
                // falls through: the more games fragment is shown as well
            case 5:
                showMoreGamesFragment();
            default:
                return "";
        }
    }

    /**
     * The first literal comparison is true and the second is false, so the Google more-games URL
     * is opened. A missing handler is ignored.
     */
    public void showMoreGames(String flavor) {
        try {
            int intentUrl = 0;
            if ("GOOGLE_PLAY".equals("GOOGLE_PLAY")) {
                intentUrl = R.string.more_games_url_google;
            }
            if ("GOOGLE_PLAY".equals("AMAZON_APPSTORE")) {
                intentUrl = R.string.more_games_url_amazon;
            }
            showPage(getResources().getString(intentUrl));
        } catch (android.content.ActivityNotFoundException anfe) {
        }
    }

    void showAnotherGames() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent anotherGamesIntent = new Intent(GameActivity.this, TryAnotherGames.class);
                safedk_GameActivity_startActivity(GameActivity.this, anotherGamesIntent);
            }
        });
    }

    /**
     * Runs on the UI thread, where fragment transactions and view changes belong. It replaces the
     * container's content and shows it, but leaves m_bIsMoregamesShown unchanged.
     */
    void showMoreGamesFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = new MoreGamesFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace( m_moreGamesFrag.getId() , fragment)
                        .commit();
                m_moreGamesFrag.setVisibility( View.VISIBLE );
            }
        });
    }

    public void showZohodesk() {
        ZohoDeskManager.getInstance().registerOrLogin(getGameActivity());
    }

    /**
     * Finds, by reflection, the VERSION_CODES constant whose value equals the running SDK level.
     * The last matching field wins, and no match gives UNKNOWN; on API 33 the result is "[Android.
     * Version: TIRAMISU]".
     */
    public String getVersionOS() {

        String name = "UNKNOWN";

        final Field[] fields = android.os.Build.VERSION_CODES.class.getFields();

        for (final Field field : fields) {

            String fieldName = field.getName();

            int fieldValue = -1;

            try {
                fieldValue = field.getInt(android.os.Build.VERSION_CODES.class);
            } catch (final IllegalAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (fieldValue == android.os.Build.VERSION.SDK_INT) {

                name = fieldName;

            }
        }

        return String.format("[Android. Version: %s]", name);

    }

    /**
     * Opens the store page from the Google resource string, because the flavor literals are equal;
     * an unhandled intent is ignored.
     */
    public void showDominiAppPage(String url) {
        boolean googlePlayFlavor = "GOOGLE_PLAY".equals("GOOGLE_PLAY");

        try {
            int intentUrl = R.string.more_games_app_url_amazon;
            if (googlePlayFlavor) {
                intentUrl = R.string.more_games_app_url_google;
            } else {
                intentUrl = R.string.more_games_app_url_amazon;
            }
            safedk_GameActivity_startActivity(this, openIntentForUrl(getResources().getString(intentUrl)));
        } catch (android.content.ActivityNotFoundException anfe) {

        }

    }

    /**
     * The message/rfc822 type asks for apps that handle email. The recipient goes in a one-element
     * array, with an empty subject and body.
     */
    public void sendMail(final String email) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

        safedk_GameActivity_startActivity(this, Intent.createChooser(emailIntent, "Send mail..."));
    }

    /**
     * gameAssetsManager is null until createMainGame runs, so an early call does nothing.
     */
    public void checkAssets() {
        if (gameAssetsManager != null) {
            gameAssetsManager.checkAssets(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mView.onFocusChanged(hasFocus);
    }

    public ViewGroup getLayout() {
        return mLayout;
    }

    /**
     * Lifecycle calls forward to m_Observable and its observers. Network monitoring runs only
     * between onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        m_Observable.onStart();
        mNetworkManager.startMonitoring();
    }
    @Override
    protected void onPause() {
        super.onPause();
        mView.onPause();
        m_Observable.onPause();

        AnalyticsWrapper.onPause(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        mView.onResume();
        m_Observable.onResume();

        AnalyticsWrapper.onResume(this);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        m_Observable.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        m_Observable.onStop();
        mNetworkManager.stopMonitoring();
    }
    @Override
    protected void onDestroy () {
        // Clears the static reference so getGameActivity stops returning this destroyed instance.
        super.onDestroy();
        m_Observable.onDestroy();

        AnalyticsWrapper.shutdown(this);
        gameActivity = null;
    }
    /**
     * super is not called, so back does not close the activity. Message 1001 asks the game to open
     * its quit dialog, and then the observers are told.
     */
    @Override
    public void onBackPressed()
    {
        openQuitDialog();
        m_Observable.onBackPressed();
    }

    /**
     * The menu key is consumed without reaching the game. Other keys go to the game input
     * processor and then to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_MENU)
        {
            return true;
        }

        mView.m_GameInputProcessor.onKeyDown(keyCode, event);

        return super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_MENU)
            return true;

        mView.m_GameInputProcessor.onKeyUp(keyCode, event);

        return super.onKeyUp(keyCode,event);
    }

    /**
     * Results, including the one from the app settings screen opened with PERMISSION_REQUEST_CODE,
     * are passed to the observers.
     */
    @Override
    protected void onActivityResult (final int requestCode, final int resultCode,
                                     final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        m_Observable.onActivityResult(requestCode, resultCode, data);
    }

    private void openQuitDialog()
    {
        m_GameNativeMsgProcessor.pushMessage(1001);
    }

    private void openApplicationSettings(){
        Intent appSettingsIntent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        safedk_GameActivity_startActivityForResult(this, appSettingsIntent, PERMISSION_REQUEST_CODE);
    }

    /**
     * Results go to the Permission helper that made the requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Starts the asset process, readies the view, initializes the game library and loads its file
     * system. The load result chooses between showing the game and showing the download UI. A call
     * made while one is running returns before mNetworkManager.init.
     */
    public void permissionIsGranted() {
        if (isPermissionCheckRunning) {
            return;
        }
        isPermissionCheckRunning = true;
        try {
            gameAssetsManager.startProcess();
            mView.onViewPermissionReady();
            GameCoreLib.initAndroid();
            final boolean isGameResourcesReady = GameCoreLib.loadVfs();

            if (isGameResourcesReady) {
                onGameResourcesReady();
            } else {
                onGameResourcesNotReady();
            }
        } finally {
            // guards against re-entrant calls
            isPermissionCheckRunning = false;
        }
        mNetworkManager.init();
    }

    /**
     * commit writes the first-run flag to disk before returning. That matters because the process
     * is killed right after, and an apply write could be lost.
     */
    public void ExiGame()
    {
        if (prefs.getBoolean(m_FirstRunID, true))
        {
            prefs.edit().putBoolean(m_FirstRunID, false).commit();
        }
        try{
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the game view, then either shows the more-games fragment, the first time in this
     * process, or tells the view it was already shown. A saved state uses commitAllowingStateLoss,
     * because commit would throw. A finishing or destroyed activity gets no transaction, but the
     * container is still made visible.
     */
    public void onGameResourcesReady() {
        mView.setVisibility(View.VISIBLE);
        if( !m_bIsMoregamesShown ) {
            Fragment fragment = new MoreGamesFragment();
            if(!this.isFinishing() && !this.isDestroyed()) {
                if(!getSupportFragmentManager().isStateSaved()) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(m_moreGamesFrag.getId(), fragment)
                            .commit();
                }
                else {
                    getSupportFragmentManager().beginTransaction()
                            .replace(m_moreGamesFrag.getId(), fragment)
                            .commitAllowingStateLoss();
                }
            }
            m_moreGamesFrag.setVisibility( View.VISIBLE );
        }
        else {
            mView.setMoreGamesShownFlag();
        }
        mView.setGameResourcesReady(true);
    }

    /**
     * Marks the view not ready and shows the download UI; the asset manager's completion listener
     * later calls onGameResourcesReady.
     */
    public void onGameResourcesNotReady() {
        mView.setGameResourcesReady(false);
        showAssetDownLoadUI();
    }

    /**
     * Returns an empty string until createMainGame has built the asset manager.
     */
    public String getExternalResourcesPathMainObb() {
        if (gameAssetsManager != null) {
            return gameAssetsManager.getExternalResourcesPathMainObb();
        } else {
            return "";
        }
    }

    /**
     * Logs a Base64 SHA-1 hash of each signing certificate of a fixed package; lookup or digest
     * failures are only printed.
     */
    private void printKeyHash() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    "com.quanevo.mt6",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                Log.d(TAG, "KeyHash: " + Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sound is muted and locked for every provider type; only Play Asset Delivery also enables the
     * manager's UI and shows the fragment. closeAssetDownLoadUI undoes these steps in reverse
     * order.
     */
    public void showAssetDownLoadUI() {
        Log.i("PlayAssetDeliveryService", "In java");
        Log.i("PlayAssetDeliveryService", "In showAssetDownLoadUI");

        runOnUiThread(() -> {
            SoundSystem.mute();
            SoundSystem.lock();
            switch (GameAssetsProvider.getType()) {
                case GOOGLE_PLAY_ASSET_DELIVERY:
                    gameAssetsManager.onUIEnable();
                    m_playAssetDeliveryFrag.setVisibility(View.VISIBLE); /* Show the PlayAssetDeliveryFragment */
                    PlayAssetDeliveryFragment.Companion.setVisible(true);
                    break;
                default:
                    break;
            }
        });
    }

    public void closeAssetDownLoadUI() {
        runOnUiThread(() -> {
            SoundSystem.unlock();
            SoundSystem.unmute();
            switch (GameAssetsProvider.getType()) {
                case GOOGLE_PLAY_ASSET_DELIVERY:
                    m_playAssetDeliveryFrag.setVisibility(View.GONE); /* Remove the PlayAssetDeliveryFragment */
                    PlayAssetDeliveryFragment.Companion.setVisible(false);
                    break;
                default:
                    break;
            }
        });
    }

    public void playAssetDeliveryUIChangeMessage(String msg) {
        runOnUiThread(() -> {
        });
    }

    /**
     * Both loading-screen calls post to the UI thread, so the game can call them from any thread.
     */
    public void showLoadingScreen() {
        runOnUiThread(() -> m_loadingScreenView.setVisibility(View.VISIBLE));
    }

    public void removeLoadingScreen() {
        runOnUiThread(() -> m_loadingScreenView.setVisibility(View.GONE));
    }

    /**
     * Reads four required string fields from the JSON. If it is malformed or any field is missing,
     * the method returns with no purchase and no message to the game. On completion the callback
     * passes the receipt and purchase data to onPurchaseInGameStoreItemComplete.
     */
    public void purchaseInGameStoreItem(final String productId, final String json){
        String productName, description, productPrice, currencySymbol;
        try{
            JSONObject JSONProduct = new JSONObject(json);
            productName = JSONProduct.getString("ProductName");
            description = JSONProduct.getString("ProductDesc");
            productPrice = JSONProduct.getString("Price");
            currencySymbol = JSONProduct.getString("CurrencySymbol");
        }catch(Exception e){
            return;
        }
        StoreItem productToPurchase = new StoreItem(productId, productName, description, productPrice, currencySymbol);
        m_BillingService.purchaseInGameStoreItem(productToPurchase,json, (productReceipt, purchaseData) -> {
            onPurchaseInGameStoreItemComplete(productToPurchase, productReceipt, purchaseData);
            return null;
        });
    }

    /**
     * Tells the game with message 6000, state "10" and the receipt. Then, when the billing
     * service's check returns false, it sends a revenue event with a fixed pricing model and
     * currency.
     */
    public void onPurchaseInGameStoreItemComplete(final StoreItem product, final String productReceipt, final String purchaseData) {
        m_GameNativeMsgProcessor.pushMessage(6000, String.valueOf(10), productReceipt);

        boolean isChinesePurchase = m_BillingService.isNotForYooKassa(product);
        if (!isChinesePurchase) {
            String ratePrice = product.getPrice();
            // Keeps only digits and dots: "$4.99" becomes 4.99, while "1 299,00" becomes "129900"
            // and then 129900.0. If nothing remains, parseDouble throws NumberFormatException,
            // which is not caught here.
            String replacedRatePrice = ratePrice.replaceAll("[^\\d.]", "");
            double price = Double.parseDouble(replacedRatePrice);
            String pricingModel = "in_app_yookassa";
            String currencyCode = "RUB";
            String productName = product.getProductName();
            String orderId = purchaseData;

            AnalyticsWrapper.sendCustomRevenue(GameActivity.getGameActivity(), pricingModel, productReceipt, price, currencyCode, productName, orderId);
        }
    }

    /**
     * The literal contains GOOGLE, so this returns true.
     */
    public boolean isGoogleStore(){
        if("GOOGLE_PLAY".contains("GOOGLE")){
            return true;
        }
        return false;
    }

    /**
     * Both wrappers log the call, ignore a null intent and otherwise start the activity on the
     * given instance; every start in this class goes through them.
     */
    public static void safedk_GameActivity_startActivityForResult(GameActivity activity,
            Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/quanevo/bfg/placeholder/GameActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void safedk_GameActivity_startActivity(GameActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/quanevo/bfg/placeholder/GameActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * handleMessage ignores every message.
     */
    protected static class CommandHandler extends android.os.Handler {
        @Override
        public void handleMessage(Message msg) {
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity.
     */
    Handler commandHandler = new CommandHandler();

    /**
     * Task for getting GAID
     */
    public class GetGAIDTask extends AsyncTask<String, Integer, String> {

        /**
         * Returns "ERROR" when the user limits ad tracking, the ID when the lookup succeeds, and
         * "false" when an exception leaves adInfo null.
         */
        protected String getForGoogle() {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getBaseContext());
                if(adInfo != null) {
                    if (adInfo.isLimitAdTrackingEnabled()) {
                        return "ERROR";
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }

            return adInfo != null ? adInfo.getId(): "false";
        }

        /**
         * Reads the platform's secure settings. The default of 2 makes a missing setting count as
         * limited, so only an explicit 0 yields the ID; otherwise the result is null.
         */
        protected String getForAmazon() {
            String amazonGAID = null;
            ContentResolver cr = getContentResolver();
            int amazonLimitAdTrack = Settings.Secure.getInt(cr,
                    "limit_ad_tracking", 2);
            if (amazonLimitAdTrack == 0) {
                amazonGAID =
                        Settings.Secure.getString(cr, "advertising_id");
            }
            return amazonGAID;
        }

        /**
         * Runs on the executor thread; the result reaches onPostExecute on the main thread.
         */
        @Override
        protected String doInBackground(String... subURLs) {
            String gaid;
            if (StorePlatform.INSTANCE.getGooglePlay()) {
                gaid = getForGoogle();
            } else {
                gaid = getForAmazon();
            }
            return gaid;
        }

        /**
         * Null and "ERROR" results send nothing. Any other value, including "false", goes to the
         * server in a request tagged with the store platform, sent on a one-shot executor.
         */
        @Override
        protected void onPostExecute(String gaid) {

            if (gaid == null) {
                return;
            }
            if (gaid != null && gaid == "ERROR") {
                return;
            }

            String server_url = "https://games-studio.example/dev/index.php?idfa_counter=" + gaid + "&idfa_platform=";

            if (StorePlatform.INSTANCE.getGooglePlay()) {
                server_url += "google";
            } else {
                server_url += "amazon";
            }
            RequestToServer requestToServer = new RequestToServer();
            ExecutorService requestExecutor = Executors.newSingleThreadExecutor();
            requestToServer.executeOnExecutor(requestExecutor, server_url);
            requestExecutor.shutdown();
        }
    }
}
