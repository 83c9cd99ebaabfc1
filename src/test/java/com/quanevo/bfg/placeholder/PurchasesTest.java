/*
 * Robolectric tests of the purchase flow as the engine sees it. Each action on GameActivity is
 * judged by the lines GameCoreLib.getTold has collected, together with shared preferences and the
 * analytics lines recorded. Purchases are injected by calling the billing service's
 * onPurchasesUpdated with hand-built Purchase objects, so no store connection is involved. Store
 * items take one of two checkouts depending on the price text, and each must report its own
 * receipt.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.bfg.placeholder.GameNativeMsgProcessor.IAPPurchaseState;
import com.quanevo.bfg.placeholder.billing.YooKassaCheckout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private static final String UNLOCK = "com.quanevo.cc5.unlock";

    /**
     * Advances one frame with Launcher.frame before reading GameCoreLib.getTold. The list holds
     * every line sent so far, which is why callers check with contains.
     */
    private static List<String> sentToEngine(GameActivity activity) {
        Launcher.frame(activity);
        return GameCoreLib.getTold();
    }

    /**
     * Builds a Purchase from JSON holding only product id, purchase state, token and the
     * acknowledged flag. The signature string is arbitrary.
     */
    private static Purchase purchase(String sku, String token) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"" + token
                + "\",\"acknowledged\":true}", "signature");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void unlockWithoutAStoreFailsAndADeliveredPurchaseUnlocks() throws Exception {
        GameActivity activity = Launcher.launch();
        activity.unlockGame(UNLOCK);
        // With no store connection, unlockGame must end in an engine line naming UNLOCK. idleUntil
        // keeps polling, with 20 as its limit, because that line may appear only after the main
        // looper runs.
        assertTrue(Launcher.idleUntil(() -> sentToEngine(activity).contains("message 6000 4 " + UNLOCK), 20));

        // An OK purchase for UNLOCK delivered afterwards must reach the engine with a different
        // code and raise the saved purchase_count from 0 to 1.
        activity.getBillingService().onPurchasesUpdated(result(BillingResponseCode.OK),
                Collections.singletonList(purchase(UNLOCK, "token-1")));
        assertTrue(sentToEngine(activity).contains("message 6000 0 " + UNLOCK));
        assertEquals(1, GameActivity.m_SharedPreferences.getInt("purchase_count", 0));
    }

    @Test
    public void playResponsesMapToTheEngineStates() {
        int[][] mapping = {{0, IAPPurchaseState.PURCHASED}, {1, IAPPurchaseState.CANCELED},
                {3, IAPPurchaseState.STORE_UNAVAILABLE}, {4, IAPPurchaseState.ITEM_UNAVAILABLE},
                {7, IAPPurchaseState.ALREADY_OWNED}, {6, IAPPurchaseState.FAILED}};
        for (int[] pair : mapping) {
            // Each pair is a raw Play Billing response code and the engine state that
            // FromInAppBillingResponceCodeToAPPurchaseState must return for it.
            assertEquals(pair[1], IAPPurchaseState.FromInAppBillingResponceCodeToAPPurchaseState(pair[0]));
        }
    }

    @Test
    public void unlockStateIsSavedLoadedAndReset() throws Exception {
        GameActivity activity = Launcher.launch();
        // The unlock level is stored under the product id itself as the key, and loadUnlockState
        // must send the same value, 3, back to the engine.
        activity.saveUnlockState(3);
        assertEquals(3, GameActivity.m_SharedPreferences.getInt(UNLOCK, 0));
        activity.loadUnlockState();
        assertTrue(sentToEngine(activity).contains("message 1000 3"));
        activity.deUnlockGame();
        for (String key : new String[]{UNLOCK, "com.quanevo.cc5.deluxe", "com.quanevo.cc5.dop"}) {
            // Reading with -1 as the default shows that deUnlockGame writes 0 to all three keys
            // rather than removing them.
            assertEquals(0, GameActivity.m_SharedPreferences.getInt(key, -1));
        }
        assertEquals(0, GameActivity.m_nUnlockState);
        // A null product id must not throw, and the engine still gets an answer line.
        activity.nativeCheckPurchase(0, null);
        assertTrue(sentToEngine(activity).contains("message 6000 11 "));
    }

    @Test
    public void storeItemsGoThroughPlayOrYooKassa() throws Exception {
        GameActivity activity = Launcher.launch();
        int before = GameCoreLib.getTold().size();
        activity.purchaseInGameStoreItem("gems", "not json");
        activity.purchaseInGameStoreItem("gems", "{\"ProductName\":\"Gems\",\"Price\":\"1.99\",\"CurrencySymbol\":\"$\"}");
        // Price data that is not JSON and JSON without ProductDesc together add exactly one engine
        // line, so the count rises from before to before plus one.
        assertEquals(before + 1, sentToEngine(activity).size());

        String dollars = "{\"ProductName\":\"Gems\",\"ProductDesc\":\"100 gems\",\"Price\":\"1.99\",\"CurrencySymbol\":\"$\"}";
        activity.purchaseInGameStoreItem("gems", dollars);
        activity.getBillingService().onPurchasesUpdated(result(BillingResponseCode.OK),
                Collections.singletonList(purchase("gems", "play-receipt")));
        // A dollar price goes through Play. The token of the delivered purchase becomes the
        // engine's receipt, and no custom revenue is recorded for it.
        assertTrue(sentToEngine(activity).contains("message 6000 10 play-receipt"));
        assertFalse(AnalyticsWrapper.getSent().toString().contains("customRevenue"));

        String roubles = "{\"ProductName\":\"Gems\",\"ProductDesc\":\"100 gems\",\"Price\":\"149.00 ₽\",\"CurrencySymbol\":\"₽\"}";
        activity.purchaseInGameStoreItem("gems_rub", roubles);
        // A rouble price takes the other checkout. With no payment id set, the first attempt gives
        // the engine a line naming gems_rub instead of a receipt.
        assertTrue(sentToEngine(activity).contains("message 6000 1 gems_rub"));
        YooKassaCheckout.setPaymentIdForTest("yk-1");
        activity.purchaseInGameStoreItem("gems_rub", roubles);
        // Once a payment id is set, the id is the receipt. The revenue line carries the price
        // parsed from the text, 149.00 becoming 149.0 with RUB, and the id appears twice, as
        // receipt and order id.
        assertTrue(sentToEngine(activity).contains("message 6000 10 yk-1"));
        assertTrue(AnalyticsWrapper.getSent().contains("customRevenue in_app_yookassa 149.0 RUB Gems yk-1 yk-1"));
    }
}
