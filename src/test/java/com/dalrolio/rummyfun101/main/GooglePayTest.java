/*
 * Runs GooglePay against the billing client through a MainActivity built by Robolectric. It reads
 * the answers to the game from log lines tagged Unity, each made of GooglePayPlugin, the method
 * name and a JSON object. The tests cover a paid purchase followed by inventory and consume, an
 * unpaid purchase, consuming a product never bought, and a purchase made before billing is
 * connected. The billing client answers on the main looper, so each call is followed by idle()
 * before its message is read.
 */
package com.dalrolio.rummyfun101.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest
{
    /**
     * Kept because starting MainActivity installs CrashHandler as the default handler; stopGame
     * puts this one back.
     */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    private ActivityController<MainActivity> controller;

    private void startGame(boolean withPlayServices)
    {
        // Without the Play services package, MainActivity leaves billing off.
        if (withPlayServices)
            MainActivityTest.installPlayServices();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the posted connection so that billing is ready before the test calls GooglePay.
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JSON messages that the game object GooglePayPlugin received through the method. */
    private static List<JSONObject> received(String method) throws Exception
    {
        List<JSONObject> messages = new ArrayList<JSONObject>();
        String prefix = "GooglePayPlugin " + method + " ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            // Lines for other methods are skipped; the rest of each matching line must parse as
            // JSON.
            if (item.msg.startsWith(prefix))
                messages.add(new JSONObject(item.msg.substring(prefix.length())));
        }
        return messages;
    }

    @After
    public void stopGame()
    {
        // Destroying the activity ends billing, so the next test starts from an unconnected
        // client.
        controller.pause().stop().destroy();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    @Test
    public void paidProductIsBoughtListedWithItsOrderIdAndConsumed() throws Exception
    {
        startGame(true);
        // Only this product's next billing flow succeeds; without the mark the flow ends in
        // USER_CANCELED.
        BillingClient.markPaidByTest("gems_100");

        GooglePay.purchase("gems_100", "order-7", 11);
        // idle runs chained posts too, so the product query, the billing flow and the purchase
        // message all finish here.
        idle();
        JSONObject purchase = received("OnPurchaseMsg").get(0);
        assertEquals(11, purchase.getInt("callbackId"));
        String purchaseData = purchase.getString("purchaseData");
        assertEquals("gems_100", new JSONObject(purchaseData).getString("productId"));

        GooglePay.queryInventory(12);
        idle();
        JSONObject inventory = received("OnQueryInventoryMsg").get(0);
        assertEquals(12, inventory.getInt("callbackId"));
        JSONArray list = inventory.getJSONArray("list");
        assertEquals(1, list.length());
        // The order id given to purchase comes back as the payload, kept per product id between
        // purchase and consume.
        assertEquals("order-7", list.getJSONObject(0).getString("payload"));
        // Inventory returns the same purchase JSON string that the purchase message carried.
        assertEquals(purchaseData, list.getJSONObject(0).getString("purchaseData"));

        GooglePay.consume("gems_100", 13);
        idle();
        JSONObject consumed = received("OnCousumeFinishMsg").get(0);
        assertEquals(13, consumed.getInt("callbackId"));
        assertEquals(purchaseData, consumed.getString("purchaseData"));
        // After consume the kept order id is gone, and LoadPurchaseJson gives "" for a product
        // with no entry.
        assertEquals("", AndroidUtils.LoadPurchaseJson("gems_100"));
    }

    @Test
    public void unpaidPurchaseSendsNothingAndInventoryIsEmpty() throws Exception
    {
        startGame(true);

        GooglePay.purchase("gems_500", "order-8", 21);
        idle();
        // An unpaid flow ends as cancelled, and the game gets no message at all.
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());

        GooglePay.queryInventory(22);
        idle();
        JSONObject inventory = received("OnQueryInventoryMsg").get(0);
        assertEquals(22, inventory.getInt("callbackId"));
        // With no purchases owned by the store, the inventory answer carries response -99.
        assertEquals(-99, inventory.getInt("response"));
    }

    @Test
    public void consumingAProductNeverBoughtAnswersNotFound() throws Exception
    {
        startGame(true);

        GooglePay.consume("gems_never", 31);
        idle();
        JSONObject consumed = received("OnCousumeFinishMsg").get(0);
        assertEquals(31, consumed.getInt("callbackId"));
        // The error text must match exactly, including the exclamation mark.
        assertEquals("payload is not found!", consumed.getString("error"));
    }

    @Test
    public void purchaseBeforeBillingIsReadyStartsBillingAndSendsNothing()
    {
        startGame(false);
        // Play services are installed only after start, so the purchase finds billing not yet set
        // up.
        MainActivityTest.installPlayServices();

        GooglePay.purchase("gems_100", "order-9", 41);
        // Still false right after the call, because the connection finishes only when the main
        // looper runs.
        assertFalse(GooglePay.getIsInit());
        idle();
        assertTrue(GooglePay.getIsInit());
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }
}
