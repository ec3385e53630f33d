/*
 * Robolectric tests of the PurchaseController singleton, run against the in-process BillingClient
 * stub. start() empties the stub store, lists five lot products and launches NeActivity. idle()
 * then drains the main looper so that the stub's posted answers arrive before the assertions.
 * Results are read from ShadowLog: the Callback tag for the controller's callbacks, BillingClient
 * for store calls, and the PurchaseController and analytics tags. The singleton, its static sku
 * maps and the static store carry over between calls, so each test begins with start(), and some
 * tests set _billing_initialize_succeeded directly.
 */
package com.telbelor;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {

    /**
     * The full id prefix; the controller's maps key each product by the short name, from lot_ on
     * (see skuHelpers).
     */
    private static final String LOT = "com.elephantgames.sitfshiddenobjects.googf2p.lot_";
    private ActivityController<NeActivity> screen;

    // The same catalogue in every test (the controller keeps the first product list it gets):
    // lot_N costs N dollars less one cent.
    private PurchaseController start() {
        // The stub store is static, so it is emptied first to drop the products, paid marks and
        // owned purchases left by earlier tests.
        BillingClient.resetTestStore();
        for (int i = 1; i <= 5; i++) {
            // Worked example: for i = 2, 2 × 1000000 − 10000 gives 1990000 micros, which the stub
            // formats as $1.99.
            BillingClient.addTestProduct(LOT + i, "Lot " + i, "Pack " + i, i * 1000000L - 10000, "USD");
        }
        return launch();
    }

    private PurchaseController launch() {
        // setup() creates, starts and resumes NeActivity; idle() then runs the stub's posted
        // connection and query answers before the instance is handed back.
        screen = Robolectric.buildActivity(NeActivity.class).setup();
        idle();
        return PurchaseController.getInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /**
     * Wraps any info in a Notification; the tests call the handlers directly, so this id does not
     * decide which handler runs.
     */
    private static NotificationCenter.Notification note(Object info) {
        return NotificationCenter.sharedInstance().new Notification(
                NotificationCenter.NotificationID.NotificationBillingInitSucceeded, info);
    }

    @Test
    public void setupServiceSplitsSkusConnectsAndLoadsProducts() throws Exception {
        // Cleared first so that the true value checked below has to be set during this launch.
        PurchaseController.getInstance()._billing_initialize_succeeded = false;
        PurchaseController pc = start();
        assertTrue(pc._billing_initialize_succeeded);
        // All five lots must be filed as consumable, keyed by short name, and none as
        // non-consumable.
        assertEquals(5, PurchaseController._consumable_skus.size());
        assertEquals(LOT + 2, PurchaseController._consumable_skus.get("lot_2"));
        assertTrue(PurchaseController._nonconsumable_skus.isEmpty());
        assertThat(logs("PurchaseController"), hasItem("Call: Notification billing init succeeded."));
        // The returned JSON text must list all five loaded products under validProducts.
        assertEquals(5, new JSONObject(pc.GetValidProductsDataFromSource()).getJSONObject("validProducts").length());
    }

    @Test
    public void paidLotIsConsumedDeliveredAndReported() {
        PurchaseController pc = start();
        // Marked paid, so the stub's flow answers OK with a new purchase; after idle() the
        // controller must report the item, a purchase event and a payment carrying the stub's GPA.
        // order id.
        BillingClient.setTestPaid(LOT + 2, true);
        pc.buyItem("lot_2");
        idle();
        assertThat(logs("Callback"), hasItem("backCallPurchaseItem lot_2"));
        assertThat(logs("Callback"), not(hasItem(startsWith("backCallPurchaseFailItem"))));
        assertThat(logs("FirebaseAnalytics"), hasItem(startsWith("purchase {")));
        assertThat(logs("DTDAnalytics"), hasItem(startsWith("realCurrencyPayment: orderId=GPA.")));
    }

    @Test
    public void unpaidOrUninitialisedPurchasesReleaseTheEngine() {
        PurchaseController pc = start();
        // lot_3 is not paid, so the stub answers USER_CANCELED, and only a failure callback may
        // appear.
        pc.buyItem("lot_3");
        idle();
        assertThat(logs("Callback"), hasItem(startsWith("backCallPurchaseFailItem")));
        assertThat(logs("Callback"), not(hasItem(startsWith("backCallPurchaseItem"))));

        ShadowLog.clear();
        // buyPress must launch a billing flow for a lot product; since nothing is paid here,
        // fullHideWait must follow.
        screen.get().getExternalTools().buyPress();
        idle();
        assertThat(logs("BillingClient"), hasItem(startsWith("launchBillingFlow " + LOT)));
        assertThat(logs("Callback"), hasItem("fullHideWait"));

        ShadowLog.clear();
        // With initialisation marked failed, buyItem must report failure at once (before any idle)
        // and make no store call.
        pc._billing_initialize_succeeded = false;
        pc.buyItem("lot_4");
        assertEquals(Collections.singletonList("backCallPurchaseFailItem lot_4"), logs("Callback"));
        assertTrue(logs("BillingClient").isEmpty());
    }

    @Test
    public void alreadyOwnedAndUnavailableAnswers() {
        PurchaseController pc = start();
        BillingClient.setTestPaid(LOT + 2, true);
        pc.buyItem("lot_2");
        // The stub records a purchase as owned as soon as its flow launches, so the second flow
        // finds lot_2 owned (ITEM_ALREADY_OWNED) and must lead to fullBack, while the first still
        // succeeds.
        pc.buyItem("lot_2"); // a second tap while the first purchase is still owned
        idle();
        assertThat(logs("Callback"), hasItem("fullBack"));
        assertThat(logs("Callback"), hasItem("backCallPurchaseItem lot_2"));

        ShadowLog.clear();
        // The controller still offers lot_3 from its first product list, but the emptied store no
        // longer has it, so the flow answers ITEM_UNAVAILABLE.
        BillingClient.resetTestStore(); // the product is withdrawn from the store
        pc.buyItem("lot_3");
        idle();
        assertThat(logs("PurchaseController"), hasItem("responseCode ITEM_UNAVAILABLE"));
        assertThat(logs("Callback"), hasItem("fullHideWait"));
        assertThat(logs("Callback"), hasItem(startsWith("backCallPurchaseFailItem")));
    }

    @Test
    public void validProductsJsonCarriesInitFlagAndPrices() throws Exception {
        PurchaseController pc = start();
        JSONObject json = new JSONObject(pc.GetValidProductsDataFromSource());
        assertEquals("true", json.getString("init"));
        assertEquals("true", json.getString("AvailableProducts"));
        JSONObject lot = json.getJSONObject("validProducts").getJSONObject("lot_2");
        assertEquals("lot_2", lot.getString("name"));
        assertEquals(LOT + 2, lot.getString("productID"));
        // 1990000 micros as formatted by the stub; priceValue carries the same amount as the
        // number 1.99.
        assertEquals("$1.99", lot.getString("price"));
        assertEquals("USD", lot.getString("currency"));
        assertEquals("Lot 2", lot.getString("title"));
        assertEquals("Pack 2", lot.getString("description"));
        assertEquals(1.99, Double.parseDouble(lot.getString("priceValue")), 1e-6);
        // init follows the flag at the moment of the call.
        pc._billing_initialize_succeeded = false;
        assertEquals("false", new JSONObject(pc.GetValidProductsDataFromSource()).getString("init"));
    }

    @Test
    public void resetAndroidBuyConsumesTheOwnedPurchaseOnce() {
        PurchaseController pc = start();
        // Nothing is owned yet, so a reset must send no SetPortIapPur callback.
        pc.resetAndroidBuy();
        idle();
        assertThat(logs("Callback"), not(hasItem(startsWith("SetPortIapPur"))));

        // A paid lot whose consumption fails (the screen is gone) stays owned by the store.
        BillingClient.setTestPaid(LOT + 2, true);
        pc.buyItem("lot_2");
        // The stub keeps the purchase in its owned map until consumeAsync receives its token, so
        // after the failed consumption it is still there.
        screen.destroy();
        idle();
        assertThat(logs("Callback"), hasItem("backCallPurchaseFailItem lot_2"));

        // A fresh launch finds the kept purchase; the first reset must consume it and report
        // SetPortIapPur 0 and purchaseResult false.
        pc = launch(); // the owned-purchase query keeps its token
        ShadowLog.clear();
        pc.resetAndroidBuy();
        idle();
        assertThat(logs("Callback"), hasItem("SetPortIapPur 0"));
        assertThat(logs("Callback"), hasItem("purchaseResult false"));
        assertThat(logs("PurchaseController"), hasItem("consumePurchase OK"));

        ShadowLog.clear();
        // A successful consume removed the token from the stub, so the second reset finds nothing
        // and makes no callback.
        pc.resetAndroidBuy();
        idle();
        assertTrue(logs("Callback").isEmpty());
    }

    @Test
    public void skuHelpers() {
        PurchaseController pc = start();
        assertEquals(PurchaseController.productId, pc.getBuyWallSku());
        // A short or a full id both give the full id, and an unknown name gives an empty string;
        // getPostfixProduct maps both ways back to the short name.
        assertEquals(LOT + 3, pc.getItemSkuFromName("lot_3"));
        assertEquals(LOT + 3, pc.getItemSkuFromName(LOT + 3));
        assertEquals("", pc.getItemSkuFromName("lot_9"));
        assertEquals("lot_3", pc.getPostfixProduct(LOT + 3));
        assertEquals("lot_3", pc.getPostfixProduct("lot_3"));
        // checkBuyItem accepts only the full id.
        assertTrue(pc.checkBuyItem(LOT + 3));
        assertFalse(pc.checkBuyItem("lot_3"));
        // productId is not a full-unlock id until it is put in the non-consumable map below.
        assertFalse(pc.checkFullUnlockId(PurchaseController.productId));
        // lot_3 is expected at index 2 of the loaded product details, and an unknown name at 0.
        assertEquals(2, pc.getBuyGameProductDetailsIndex("lot_3"));
        assertEquals(0, pc.getBuyGameProductDetailsIndex("lot_9"));
    }

    @Test
    public void notificationHandlers() {
        PurchaseController pc = start();
        ShadowLog.clear();
        pc.notification_restore_succeeded(note(PurchaseController.productId));
        assertTrue(logs("Callback").isEmpty()); // nothing to restore without a non-consumable

        // Makes productId the full-unlock id for the rest of this test.
        PurchaseController._nonconsumable_skus.put("unlock_content", PurchaseController.productId);
        assertTrue(pc.checkFullUnlockId(PurchaseController.productId));
        pc.notification_productinformation(note(null));
        pc.notification_restore_completed(note(LOT + 1));
        // Of these three calls, only restore-completed on a consumable lot writes a callback:
        // purchaseResult false.
        assertEquals(Collections.singletonList("purchaseResult false"), logs("Callback"));

        ShadowLog.clear();
        pc.notification_restore_succeeded(note(PurchaseController.productId));
        // Restoring the full-unlock id reports purchaseResult true, then fullHideWait.
        assertEquals(Arrays.asList("purchaseResult true", "fullHideWait"), logs("Callback"));

        ShadowLog.clear();
        pc.notification_purchase_succeeded(note(LOT + 1));
        pc.notification_purchase_failed(note(LOT + 1));
        // A purchase success on a lot gives purchaseResult true and fullHideWait; a failure gives
        // fullHideWait alone.
        assertEquals(Arrays.asList("purchaseResult true", "fullHideWait", "fullHideWait"), logs("Callback"));
    }

    @Test
    public void failedDialogDestroyAndLifecycle() {
        PurchaseController pc = start();
        pc._billing_initialize_succeeded = false;
        // With the flag cleared, buyPress must show an alert whose message is str_purchase_failed.
        screen.get().getExternalTools().buyPress();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("str_purchase_failed", shadowOf(dialog).getMessage().toString());

        // Each lifecycle step must reach the controller's matching UsingService call; destroy must
        // also end the store connection and run cleanupService.
        screen.pause().stop().restart().start().resume().pause().stop().destroy();
        assertThat(logs("BillingClient"), hasItem("endConnection"));
        for (String call : new String[] {"pause", "stop", "start", "resume", "destroy"}) {
            assertThat(logs("PurchaseController"), hasItem("Call: " + call + "UsingService"));
        }
        assertThat(logs("PurchaseController"), hasItem("Call: cleanupService"));

        pc._billing_initialize_succeeded = false;
        // After destroy, a posted init-succeeded notification must no longer reach the controller,
        // so the flag stays false.
        NotificationCenter.sharedInstance().postNotification(NotificationCenter.NotificationID.NotificationBillingInitSucceeded, null);
        idle();
        assertFalse(pc._billing_initialize_succeeded);
    }
}
