/*
 * Bridges Unity to Google Play in-app billing through IabHelper. Unity calls the static init,
 * purchase, queryInventory and consume methods. Each result comes back asynchronously through one
 * of three listeners, which send a JSON message carrying the caller's callbackId to a Unity method
 * on the GooglePayPlugin object. The methods share static state: the helper, the setup flag, a
 * table of purchases keyed by developer payload, and one current callback id per kind of
 * operation. Setup must succeed before the other calls do anything, a purchase must be in the
 * table before it can be consumed, and the activity must forward onActivityResult for a purchase
 * flow to finish.
 */
package com.dalrolio.rummyfun101.tr;

import android.content.Intent;
import android.util.Log;

import com.dalrolio.rummyfun101.tr.util.IabHelper;
import com.dalrolio.rummyfun101.tr.util.IabResult;
import com.dalrolio.rummyfun101.tr.util.Inventory;
import com.dalrolio.rummyfun101.tr.util.Purchase;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePay 
{
    //Unity接口
    //初始化
    // C# 发起购买 iap :商品的id, payload:附加的验证数据, callbackId:回调函数的Id (包含商品详细信息)
    // C# 发起购买查询 callbackId:回调函数的Id (包含查询结果列表)
    //C# 发起购买消耗 payload:附加的验证数据
    
    private static final String UnityObjectName = "GooglePayPlugin"; 
    private static final String TAG = "GooglePay";

    /**
     * Unity-side method names; each is passed as methodName when a result is sent back.
     */
    private static final String OnPurchaseMsg = "OnPurchaseMsg";
    private static final String OnQueryInventoryMsg = "OnQueryInventoryMsg";
    private static final String OnCousumeFinishMsg = "OnCousumeFinishMsg";

    /**
     * Null before init and after destroy; every listener returns at once when it is null, so late
     * callbacks are dropped.
     */
    private static IabHelper _helper;
    /**
     * Keyed by developer payload, so a second purchase with the same payload replaces the first. A
     * successful purchase adds to it, and an inventory query rebuilds it completely.
     */
    private static Hashtable<String, Purchase> _purchaseTable;
    /**
     * Holds only the latest id per kind. If purchase is called with id 4 and then id 5 before the
     * first finishes, both results are reported with id 5.
     */
    private static int _curPurchaseCallbackId = 0;
    private static int _curQueryCallbackId = 0;
    private static int _curConsumeCallbackId = 0;
    
    /**
     * Becomes true only in the setup callback; it stays false while setup is pending, and destroy
     * resets it.
     */
    private static boolean _isInitSuccess = false;
    
    // (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 10001;

    // Called when consumption is complete
    static IabHelper.OnConsumeFinishedListener _consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
       // On failure Unity receives the billing response code; on success it receives the purchase
       // JSON. The consumed purchase stays in _purchaseTable until the next inventory query
       // rebuilds it.
       public void onConsumeFinished(Purchase purchase, IabResult result) {
           Log.d(TAG, "Consume finished.");
           if(_helper == null) return;
           if (result.isFailure()) {
               Log.e(TAG, "Error Consume:" + result.getMessage());
               SendErrorResponse(OnCousumeFinishMsg, result.getResponse(), _curConsumeCallbackId);
               return;
           }

           UnityMessage unityMsg = new UnityMessage(OnCousumeFinishMsg);
           unityMsg.put("callbackId", _curConsumeCallbackId);
           unityMsg.put("purchaseData", purchase.getOriginalJson());
           unityMsg.send();
       }
   };

   // Callback for when a purchase is finished
    static IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
       // On success the purchase is stored and Unity receives payload, purchaseData and signature;
       // then a conversion is reported with the payload. A failure sends only the response code.
       public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
       {
           Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

           // if we were disposed of in the meantime, quit.
           if (_helper == null) return;

           if (result.isFailure()) {
               Log.e(TAG, "Error purchasing:" + result.getMessage());
               SendErrorResponse(OnPurchaseMsg, result.getResponse(), _curPurchaseCallbackId);
           }
           else {
               Log.d(TAG, "Purchase successful.");

               // 发送返回消息给Unity
               UnityMessage unityMsg = new UnityMessage(OnPurchaseMsg);
               unityMsg.put("callbackId", _curPurchaseCallbackId);
               // This entry is what later lets consume find the purchase by the payload Unity
               // sends.
               _purchaseTable.put(purchase.getDeveloperPayload(), purchase);
               unityMsg.put("payload", purchase.getDeveloperPayload());
               unityMsg.put("purchaseData", purchase.getOriginalJson());
               unityMsg.put("signature", purchase.getSignature());
               unityMsg.send();
               
               //关联订单号
               AdWordsConversionReporter.reportWithConversionId(  
                       UnityPlayer.currentActivity,
                       "YOUR_CONVERSION_ID",
                       "YOUR_CONVERSION_LABEL",
                       purchase.getDeveloperPayload(),  
                       true);  
           }
       }
   };

   // Listener that's called when we finish querying the items and subscriptions we own
    static IabHelper.QueryInventoryFinishedListener _queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Replaces the table with every owned purchase and sends Unity a list of {payload,
        // purchaseData, signature} objects. An entry whose JSON fails to build stays in the table
        // but is left out of the list.
        public void onQueryInventoryFinished(IabResult result, Inventory inv) 
        {
            Log.d(TAG, "Query inventory finished.");
            if (_helper == null) return;
            if (result.isFailure()) {
               Log.e(TAG, "Error Query:" + result.getMessage());
               SendErrorResponse(OnQueryInventoryMsg, result.getResponse(), _curQueryCallbackId);
               return;
           }
            
           List<Purchase> purchases = inv.getAllPurchases();
           JSONArray jsonArray = new JSONArray();
           // Cleared first so that purchases consumed elsewhere do not stay consumable here.
           _purchaseTable.clear();
           for (Purchase purchase : purchases) 
           {
               String payload = purchase.getDeveloperPayload();
               _purchaseTable.put(payload, purchase);

               try
               {
                   JSONObject jsonObject = new JSONObject();
                   jsonObject.put("payload", purchase.getDeveloperPayload());
                   jsonObject.put("purchaseData", purchase.getOriginalJson());
                   jsonObject.put("signature", purchase.getSignature());
                   jsonArray.put(jsonObject);
               }
               catch (JSONException e)
               {
                   Log.e(TAG, e.toString());
               }
           }

           // Putting the JSONArray itself into the map keeps "list" a nested array in the message
           // rather than a string.
           UnityMessage unityMsg = new UnityMessage(OnQueryInventoryMsg);
           unityMsg.put("callbackId", _curQueryCallbackId);
           unityMsg.put("list", jsonArray);
           unityMsg.send();
       }
    };

    /**
     * Creates and starts a helper only when none exists; setup finishes asynchronously, so
     * operations called right after init are still refused. The purchase table is created once and
     * survives destroy.
     */
    public static void init()
    {
        if(_helper == null)
        {
            _isInitSuccess = false;
            _helper = new IabHelper(UnityPlayer.currentActivity);
            // enable debug logging (for a production application, you should set this to false).
            _helper.enableDebugLogging(false);
            
            _helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");
                    if (!result.isSuccess()) {
                        Log.e(TAG, "Problem setting up in-app billing: " + result.toString());
                        // Disposing on failure leaves _helper null, so the next checkInit builds a
                        // fresh helper and retries setup.
                        destroy();
                        return;
                    }

                    _isInitSuccess = true;
                    Log.d(TAG, "Setup successful");
                }
                
                public void onServiceDisconnected() {
                    destroy();
                }
            });
        }
        
        if(_purchaseTable == null){
            _purchaseTable = new Hashtable<String, Purchase>(); 
        }
        
        Log.d(TAG, "GooglePay.init()");
    }
    
    /**
     * True only after billing setup has completed successfully.
     */
    public static boolean getIsInit(){
        return _isInitSuccess;
    }

    /**
     * Calls init only when MainActivity reports Play services available; notify is passed through
     * to that check.
     */
    public static void checkInit(boolean notify){
        if(MainActivity.getInstance().checkPlayServices(notify)){
            init();
        }
    }

    /**
     * While billing is not ready, this starts setup and returns without sending any message, so
     * Unity gets no callback for that call. Otherwise the purchase flow is launched on the UI
     * thread.
     */
    public static void purchase(final String itemId, final String payload, final int callbackId)
    {
        if(!_isInitSuccess || _helper == null) {
            // Only purchase asks the Play services check to notify; query and consume retry
            // quietly.
            checkInit(true);
            return;
        }

        Log.d(TAG, "purchase:" + itemId + ";" + payload + ";" + callbackId);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Stored before launching, because _purchaseFinishedListener reports with this
                    // id.
                    _curPurchaseCallbackId = callbackId;
                    _helper.launchPurchaseFlow(UnityPlayer.currentActivity, itemId, RC_REQUEST, _purchaseFinishedListener, payload);
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.toString());
                    SendError(OnPurchaseMsg, e.toString(), callbackId);
                }
            }
        });
    }

    public static void queryInventory(final int callbackId)
    {
        if(!_isInitSuccess || _helper == null) {
            checkInit(false);
            return;
        }
        
        Log.d(TAG, "queryInventoty:" + callbackId);        
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    _helper.queryInventoryAsync(_queryInventoryListener);
                    _curQueryCallbackId = callbackId;
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.toString());
                    SendError(OnQueryInventoryMsg, e.toString(), callbackId);
                }
            }
        });
    }

    /**
     * Looks up the purchase by payload on the UI thread. A payload recorded by neither a purchase
     * nor an inventory query in this process is answered with an error message.
     */
    public static void consume(final String payload, final int callbackId)
    {
        if(!_isInitSuccess || _helper == null) {
            checkInit(false);
            return;
        }
        
        Log.d(TAG, "consume:" + payload + ";" + callbackId);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Purchase purchase = _purchaseTable.get(payload);
                if(purchase == null)
                {
                    Log.w(TAG, payload + " purchase is not found!");
                    SendError(OnCousumeFinishMsg, "payload is not found!", callbackId);
                }
                else
                {
                    try {
                        _helper.consumeAsync(purchase, _consumeFinishedListener);
                        _curConsumeCallbackId = callbackId;
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, e.toString());
                        SendError(OnCousumeFinishMsg, e.toString(), callbackId);
                    }
                }
            }
        });
    }

    /**
     * Setting _helper to null makes pending listeners ignore their results, and clearing the flag
     * makes the next operation call checkInit.
     */
    public static void destroy()
    {
        if(_helper != null) {_helper.dispose();}
        _helper = null;
        _isInitSuccess = false;
    }
    
    //处理返回消息
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, "RequestCode:" + requestCode);
        return (_helper == null) ? false : _helper.handleActivityResult(requestCode, resultCode, data);
    }

    // 发送返回错误
    private static void SendError(String name, String error, int callbackId){
        UnityMessage unityMsg = new UnityMessage(name);
        unityMsg.putError(error);
        unityMsg.put("callbackId", callbackId);
        unityMsg.send();
    }
    private static void SendErrorResponse(String name, int response, int callbackId){
        UnityMessage unityMsg = new UnityMessage(name);
        unityMsg.putResponse(response);
        unityMsg.put("callbackId", callbackId);
        unityMsg.send();
    }
    
    // Unity消息封装
    private static class UnityMessage
    {
        /**
         * Becomes the JSON body. HashMap fixes no key order, so Unity must read fields by name.
         */
        private Map<String, Object> params = new HashMap<String, Object>();
        private String methodName;

        public UnityMessage(String name)
        {
            methodName = name;
        }

        public void put(String name, Object value)
        {
            params.put(name, value);
        }

        public void putError(String errorMsg)
        {
            params.put("error", errorMsg);
        }

        public void putResponse(int res)
        {
            params.put("response", res);
        }

        /**
         * Serializes params, e.g. {"callbackId":3,"error":"..."}, and delivers the string to the
         * named method. The assert only runs when assertions are enabled.
         */
        public void send()
        {
            assert (methodName != null): "no method specified";

            JSONObject json = new JSONObject(params);
            UnityPlayer.UnitySendMessage(UnityObjectName, methodName, json.toString());
            Log.i(TAG, "methodName:" + methodName + " data:" + json.toString());
        }
    }
}
