package com.dalrolio.rummyfun101.main;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

/**
 * Static helpers for the notification permission and for the game's order ids, which are kept per
 * product in SharedPreferences so that they survive a restart between purchase and consume.
 */
public class AndroidUtils
{
    private static final String PurchasePrefsName = "PurchaseOrderIds";

    /**
     * From API 33 notifications need a runtime permission; below that nothing is asked.
     */
    public static void AskNotificationPermission()
    {
        // API 33 is Android 13, the first release that has the POST_NOTIFICATIONS runtime
        // permission.
        if (Build.VERSION.SDK_INT < 33)
            return;
        MainActivity activity = MainActivity.getInstance();
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        {
            // MainActivity receives the answer under this request code. MainActivityTest expects
            // it to be 555.
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, MainActivity.Notify_OK);
        }
    }

    /**
     * Keeps one order id per product, so a second save for the same product replaces the first.
     * apply writes to disk in the background.
     */
    public static void SavePurchaseJson(String productId, String orderId)
    {
        getPurchasePrefs().edit().putString(productId, orderId).apply();
    }

    /**
     * Returns "" when no order id is kept for the product.
     */
    public static String LoadPurchaseJson(String productId)
    {
        return getPurchasePrefs().getString(productId, "");
    }

    public static void DelOrderId(String productId, String orderId)
    {
        // Removes whatever is kept for the product, so LoadPurchaseJson then gives "".
        getPurchasePrefs().edit().remove(productId).apply();
    }

    private static SharedPreferences getPurchasePrefs()
    {
        // Needs UnityPlayer.currentActivity to be set, since a null activity throws here.
        return UnityPlayer.currentActivity.getApplicationContext()
                .getSharedPreferences(PurchasePrefsName, Context.MODE_PRIVATE);
    }
}
