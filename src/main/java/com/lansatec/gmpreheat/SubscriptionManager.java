/*
 * Tracks whether the user holds the single configured subscription through the Play Billing
 * client, and caches that flag in default SharedPreferences under hassub. The constructor starts
 * the billing connection at once. When setup succeeds, it loads product details, scans existing
 * purchases and notifies the listener; when the service disconnects, it falls back to the cached
 * flag. A new purchase passes from purchase to the billing flow, onPurchasesUpdated,
 * handlePurchase, acknowledgement and grantSubscription, each step reached asynchronously.
 */
package com.lansatec.gmpreheat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionManager implements com.android.billingclient.api.PurchasesUpdatedListener, com.android.billingclient.api.AcknowledgePurchaseResponseListener
{
    /**
     * Product ids whose details are queried; the constructor adds exactly one.
     */
    private List<String> skus = new ArrayList<String>();
    public com.android.billingclient.api.BillingClient billingClient;
    private Context context;
    private long lastClickTime = 0;
    /**
     * Starts false on every instance. It is set true by setup or grantSubscription, or loaded from
     * the cache, so saving after a setup that finds no match stores false.
     */
    public boolean hasSubscription=false;
    /**
     * Stays empty until the details query succeeds, and purchase finds nothing to buy while it is
     * empty.
     */
    private List<SkuDetails> skuDetails = new ArrayList<SkuDetails>();
    private SubscriptionListener listener;
    public java.io.PrintWriter logger;

    public interface SubscriptionListener
    {
        void onSubscriptionChanged();
    };

    /**
     * The connection starts before a listener can be set, so a fast setup may notify nobody.
     * Callers should read hasSubscription after setSubscriptionListener.
     */
    public SubscriptionManager(Context context_)
    {
        context=context_;
        skus.add("monthsub3");
        startBillingSetup();
    }
    private void querySkuDetails()
    {
        if (billingClient.isReady()) {
            // Only the subscription type is queried, and only when the client is ready; otherwise
            // skuDetails keeps its old contents.
            com.android.billingclient.api.SkuDetailsParams.Builder builder = com.android.billingclient.api.SkuDetailsParams.newBuilder().setSkusList(skus).setType("subs");
            com.android.billingclient.api.SkuDetailsParams params = builder.build();
            billingClient.querySkuDetailsAsync(params, new com.android.billingclient.api.SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                    // Process the result
                    if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                        skuDetails = skuDetailsList;
                    }
                }
            });
        }

    }
    private void handlePurchase(com.android.billingclient.api.Purchase purchase)
    {
        // Pending and other states are ignored. Unacknowledged purchases are acknowledged first
        // and granted in onAcknowledgePurchaseResponse, while already acknowledged ones are
        // granted at once.
        if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            if (!purchase.isAcknowledged())
            {
                com.android.billingclient.api.AcknowledgePurchaseParams.Builder builder = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder();
                com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams = builder.setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,this);
            }
            else
            {
                grantSubscription();
            }
        }
    }
    private void grantSubscription()
    {
        hasSubscription=true;
        saveSubscriptionState();
        // The listener is read once into a local, so the null check and the call use the same
        // object.
        SubscriptionListener al=listener;
        if (al != null)
            al.onSubscriptionChanged();
    }
    private void startBillingSetup()
    {
        com.android.billingclient.api.BillingClient.Builder builder = com.android.billingclient.api.BillingClient.newBuilder(context);
        // The billing library requires this call, otherwise build throws.
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(
                new com.android.billingclient.api.BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                        if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                            // The BillingClient is ready. You can query purchases here.
                            querySkuDetails();
                            // Existing subscriptions are read synchronously. Only acknowledged
                            // purchases of the configured product set the flag; any other purchase
                            // leaves it unchanged.
                            com.android.billingclient.api.Purchase.PurchasesResult result = billingClient.queryPurchases("subs");
                            if (result.getPurchasesList()!=null) {
                                for (com.android.billingclient.api.Purchase p : result.getPurchasesList())
                                {
                                    if (p.isAcknowledged()) {
                                        Log.e("GMbilling",p.getSku());
                                        if (p.getSku().equals("monthsub3"))
                                        {
                                            Log.e("GMbilling","sku ok");
                                            hasSubscription=true;

                                        }
                                    }
                                }
                            }
                            // The result is saved and announced even when no subscription was
                            // found, so the stored flag reflects the latest successful query.
                            saveSubscriptionState();
                            if (listener != null)
                                listener.onSubscriptionChanged();
                        }
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.e("GMbilling", "onBillingServiceDisconnected");
                        // The flag from the last save is used while the service is unavailable.
                        loadSubscriptionState();
                    }
                });
    }
    @Override
    public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {
        // Only a successful acknowledgement grants the subscription; a failed one leaves the flag
        // as it was.
        if (billingResult.getResponseCode()== com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
            // The purchase token was acknowledged successfully
            grantSubscription();
        }
    }
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List <Purchase > purchases) {
        // Cancelled or failed results, and OK results without purchases, change nothing.
        if ((billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK) && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }
    void loadSubscriptionState()
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when nothing was ever saved, and the listener is notified even if the
        // value did not change.
        hasSubscription = sharedPrefs.getBoolean("hassub", false);
        SubscriptionListener al=listener;
        if (al != null)
            al.onSubscriptionChanged();
    }
    public void purchase(String sku,Activity activity)
    {
        // Calls within 3000 ms of the last accepted call are dropped without updating
        // lastClickTime, so the window counts from the accepted tap. With lastClickTime at 0, the
        // first call passes once the device has been up for 3 s.
        if (SystemClock.elapsedRealtime() - lastClickTime < 3000){
            Log.d("GMbilling", "Purchase click cancelled");
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        // An unknown sku, or one whose details have not arrived yet, launches nothing and reports
        // nothing.
        for (com.android.billingclient.api.SkuDetails details:skuDetails)
        {
            if (sku.equals(details.getSku()))
            {
                com.android.billingclient.api.BillingFlowParams.Builder builder = com.android.billingclient.api.BillingFlowParams.newBuilder().setSkuDetails(details);
                com.android.billingclient.api.BillingFlowParams flowParams = builder.build();
                billingClient.launchBillingFlow(activity, flowParams);
                break;
            }
        }
    }
    void saveSubscriptionState() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("hassub", hasSubscription);
        // commit writes synchronously, and its success result is not checked.
        editor.commit();
    }
    public void setSubscriptionListener(SubscriptionListener listener)
    {
        this.listener = listener;
    }
}
