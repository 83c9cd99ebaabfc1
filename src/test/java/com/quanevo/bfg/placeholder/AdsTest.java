/*
 * Drives the ad path end to end under Robolectric. It covers show requests before and after the
 * AppLovin SDK is ready, each listener callback mapped to its engine message code, load-retry
 * counting and revenue reporting. Listener callbacks are fed hand-built SDK objects from
 * sdkObject. Delivery is checked by rendering frames until GameCoreLib has been told every
 * expected message.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.*;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.bfg.placeholder.videoAds.AppLovinMax.AppLovinMaxInterstitialListener;
import com.quanevo.bfg.placeholder.videoAds.AppLovinMax.AppLovinMaxVideoListener;
import com.quanevo.bfg.placeholder.videoAds.VideoAdsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** What the SDK hands its listeners, answering the calls the listeners make. */
    @SuppressWarnings("unchecked")
    private static <T> T sdkObject(Class<T> type) {
        // A dynamic proxy that answers the getters the listeners call with fixed values. Any other
        // method returns false if it returns boolean and null otherwise, so a call to another
        // getter with a primitive result would throw on unboxing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getRevenue": return 0.25;
                case "getFormat": return MaxAdFormat.REWARDED;
                case "getNetworkName": return "network";
                case "getAdUnitId": return "unit";
                case "getCode": return 204;
                default: return method.getReturnType() == boolean.class ? false : null;
            }
        });
    }

    /**
     * Messages reach the engine only during a frame. Each poll therefore renders one frame and
     * then checks that every code was told as "message <code>", giving up after 5 seconds.
     */
    private static boolean engineGets(GameActivity activity, Integer... codes) throws Exception {
        return Launcher.idleUntil(() -> {
            Launcher.frame(activity);
            return Arrays.stream(codes).allMatch(code -> GameCoreLib.getTold().contains("message " + code));
        }, 5);
    }

    /**
     * Reads the private retryAttempt field of the listener's own class by reflection;
     * getDeclaredField does not search superclasses.
     */
    private static int retryAttempt(Object listener) throws Exception {
        Field field = listener.getClass().getDeclaredField("retryAttempt");
        field.setAccessible(true);
        return field.getInt(listener);
    }

    @Test
    public void adsReachTheEngineFromRequestToRevenue() throws Exception {
        GameActivity activity = Launcher.launch();
        VideoAdsManager ads = activity.getVideoAdsManager();
        ads.showRewardedVideo();
        ads.showInterstitial();
        assertTrue(engineGets(activity, 2004, 2014));
        assertEquals("ADS is not available, try again in a few minutes.", ShadowToast.getTextOfLatestToast());

        // The listeners exist only after the SDK's initialization callback, allowed up to 40
        // seconds here. Even then, with no ad loaded, a rewarded show still reports 2004 and shows
        // a toast.
        assertTrue(Launcher.idleUntil(() -> ads.getVideoListener() != null, 40));
        AppLovinMaxVideoListener video = ads.getVideoListener();
        AppLovinMaxInterstitialListener interstitial = ads.getInterstitialListener();
        MaxAd ad = sdkObject(MaxAd.class);
        MaxError error = sdkObject(MaxError.class);
        GameCoreLib.reset();
        ShadowToast.reset();
        ads.showRewardedVideo();
        assertTrue(engineGets(activity, 2004));
        assertNotNull(ShadowToast.getLatestToast());

        video.onAdLoaded(ad);
        video.onAdDisplayed(ad);
        video.onUserRewarded(ad, sdkObject(MaxReward.class));
        video.onAdHidden(ad);
        video.onAdDisplayFailed(ad, error);
        interstitial.onAdLoaded(ad);
        interstitial.onAdDisplayed(ad);
        interstitial.onAdHidden(ad);
        assertTrue(engineGets(activity, 2006, 2001, 2003, 2002, 2004, 2015, 2011, 2013));

        // Two video load failures leave retryAttempt at 2, and an interstitial load failure
        // reports 2014. A later load resets the counter to 0.
        video.onAdLoadFailed("unit", error);
        interstitial.onAdLoadFailed("unit", error);
        video.onAdLoadFailed("unit", error);
        assertTrue(engineGets(activity, 2005, 2014));
        assertEquals(2, retryAttempt(video));
        video.onAdLoaded(ad);
        assertEquals(0, retryAttempt(video));

        video.onAdRevenuePaid(ad);
        List<?> revenue = App.getApp().roiBuilderAds.sent;
        assertEquals("appLovin network REWARDED unit 0.25 USD", revenue.get(0).toString());
        assertTrue(AnalyticsWrapper.getSent().contains("revenueAds appLovin network REWARDED unit 0.25 USD"));
        Launcher.controller.pause().stop().destroy();
    }
}
