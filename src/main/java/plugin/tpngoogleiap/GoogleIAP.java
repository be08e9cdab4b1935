/*
 * Connects Google Play billing, through the anjlab BillingProcessor, to a callback-based store
 * interface. init creates and connects the processor and keeps the module listener. Purchase,
 * subscribe, consume, acknowledge and restore requests run on an AsyncTask thread and do nothing
 * while the processor is null. Billing results come back through the IBillingHandler callbacks and
 * onRestore, which turn them into maps sent to the module listener under the name
 * "storeTransaction". Product loading queries ids in batches of 20 and counts the answers, then
 * hands the accumulated details to the loadProducts callback. onDestroy releases the processor and
 * drops the listener.
 */
package plugin.tpngoogleiap;

import android.content.Intent;
import android.os.AsyncTask;

import br.com.tapps.tpnlibrary.TPNEnvironment;
import br.com.tapps.tpnlibrary.TappsIAP;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plugin.tpnlibrarybase.Callback;
import plugin.tpnlibrarybase.TPNActivityListener;

public class GoogleIAP implements TPNActivityListener, BillingProcessor.IBillingHandler, TappsIAP {
    private static final String TAG = "GoogleIAP";
    private BillingProcessor billingProcessor;
    private Callback moduleListener;

    private Callback loadProductsCallback;
    private List<SkuDetails> skuDetailsList = new ArrayList<>();
    /**
     * Together with detailAnswers this decides when a product load is complete: the expected
     * number of answers is twice the number of 20-id batches.
     */
    private int productListSize;
    private int detailAnswers;

    public GoogleIAP() {
        productListSize = 0;
        // Registering here lets the environment forward onActivityResult and onDestroy to this
        // instance.
        TPNEnvironment.registerActivityListeners(this);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        // With the fields cleared, background tasks that run later see a null processor and skip
        // their call.
        billingProcessor = null;
        moduleListener = null;
    }


    @Override  //(requestCode, resultCode, data) will be available here.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingProcessor != null) {
            // The processor gets the result of the purchase screen it launched, so it can go on to
            // report success or error through this class's handler methods.
            billingProcessor.handleActivityResult(requestCode, resultCode, data);
        }
    }

    private void buildListingDetails(ArrayList<String> productList) {
        ArrayList<String> listItemsDetails = new ArrayList<>();
        // The counter advances inside the subList call (i += max), not in the loop header. For 45
        // ids the batches are 0–20, 20–40 and 40–45.
        for (int i = 0; i < productList.size(); ) {
            // The one list is reused, so it is cleared to hold only the current batch's ids.
            listItemsDetails.clear();
            int max;
            if (productList.size() - i > 20) {
                max = 20;
            } else {
                max = productList.size() - i;
            }
            listItemsDetails.addAll(productList.subList(i, i += max));
            // Without a processor the load is reported as billing error 101 and stops, and the
            // loadProducts callback is not invoked. An empty id list runs no query at all, so no
            // answer arrives.
            if (billingProcessor == null){
                onBillingError(101, null);
                return;
            }
            // Each batch is asked for both in-app and subscription details, which is why
            // onProductDetailsFilled expects two answers per batch.
            billingProcessor.getPurchaseListingDetails(listItemsDetails);
            billingProcessor.getSubscriptionListingDetails(listItemsDetails);
        }
    }

    @Override
    public void finishTransaction(Map transaction) {

    }

    private String purchaseStateToString(PurchaseState state){
        String stateString;
        switch (state){
            case Canceled:
                stateString = "cancelled";
                break;
            case PurchasedSuccessfully:
                stateString = "purchased";
                break;
            case Refunded:
                stateString = "refunded";
                break;
            // Any state other than these three is sent as "unknown".
            default:
                stateString = "unknown";
        }
        return stateString;
    }

    private Map<String, Object> skuDetailsToMap(SkuDetails skuDetails){
        HashMap<String, Object> map = new HashMap<>();

        map.put("title", skuDetails.title);
        map.put("description", skuDetails.description);
        // Three forms of the price are sent: the numeric value, the localized display text and the
        // amount in micros.
        map.put("price", skuDetails.priceValue);
        map.put("localizedPrice", skuDetails.priceText);
        map.put("productIdentifier", skuDetails.productId);
        map.put("priceAmountMicros",skuDetails.priceLong);
        map.put("priceCurrencyCode", skuDetails.currency);

        return map;
    }

    private Map<String, Object> transactionDetailsToMap(TransactionDetails transactionDetails){
        return this.transactionDetailsToMap(transactionDetails, null);
    }

    /**
     * A non-null newState replaces the state derived from the purchase data; onRestore passes
     * "restored" here.
     */
    private Map<String, Object> transactionDetailsToMap(TransactionDetails transactionDetails, String newState){
        HashMap<String, Object> map = new HashMap<>();

        PurchaseData data = transactionDetails.purchaseInfo.purchaseData;
        map.put("identifier", data.orderId);
        map.put("packageName", data.packageName);
        map.put("productIdentifier", data.productId);
        // The date key is left out when the purchase time is missing.
        if (data.purchaseTime != null) {
            map.put("date", data.purchaseTime.getTime());
        }
        if (newState != null){
            map.put("state", newState);
        } else {
            map.put("state", purchaseStateToString(data.purchaseState));
        }
        map.put("token", data.purchaseToken);

        map.put("originalJson", transactionDetails.purchaseInfo.responseData);
        // The same raw response data goes out under both originalJson and receipt.
        map.put("receipt", transactionDetails.purchaseInfo.responseData);
        map.put("signature", transactionDetails.purchaseInfo.signature);

        return map;
    }

    @Override
    public void onProductPurchased(final String productId, final TransactionDetails details) {

        // Uses the one-argument form, so the state comes from the purchase data, e.g. "purchased".
        Map<String, Object> transaction = transactionDetailsToMap(details);
        Map<String, Object> message = new HashMap<>();
        message.put("name", "storeTransaction");
        message.put("transaction", transaction);
        moduleListener.invokeWithDirectly(message);
    }

    @Override
    public void onBillingError(final int errorCode, final Throwable error) {
        // Before init or after onDestroy there is no listener, and the error is dropped.
        if (moduleListener != null) {
            HashMap<String, Object> transactionMap = new HashMap<>();

            transactionMap.put("state", "failed");
            // errorType carries the numeric code, and the same code is repeated in the readable
            // errorString.
            transactionMap.put("errorType", errorCode);
            transactionMap.put("errorString", "An error has occurred during your purchase. Code: " + errorCode);

            HashMap<String, Object> message = new HashMap<>();
            message.put("name", "storeTransaction");
            message.put("transaction", transactionMap);
            moduleListener.invokeWithDirectly(message);
        }
    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * Results accumulate across calls. Each batch of at most 20 ids is answered twice; once all
     * have answered, the whole accumulated list is handed to the callback, even if some ids are
     * not in the store.
     */
    @Override
    public void onProductDetailsFilled(ArrayList<SkuDetails> skuDetails) {
        skuDetailsList.addAll(skuDetails);
        // For 45 ids, (45 + 19) / 20 = 3 batches, so the callback fires on the 6th answer. The
        // rounding-up makes a partial batch count as a whole one.
        if (++detailAnswers == 2 * ((productListSize + 19) / 20)){
            ArrayList<Map<String, Object>> productsMap = new ArrayList<>();
            for (SkuDetails item: skuDetailsList) {
                productsMap.add(skuDetailsToMap(item));
            }

            HashMap<String, Object> receivedProducts = new HashMap<>();
            receivedProducts.put("products" , productsMap);

            if (this.loadProductsCallback != null){
                loadProductsCallback.invokeWithDirectly(receivedProducts);
            }
        }
    }

    @Override
    public void restore() {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (billingProcessor != null) {
                    // Only refreshes the processor's owned purchases from Google; no message is
                    // sent from this method.
                    billingProcessor.loadOwnedPurchasesFromGoogle();
                }
            }
        });
    }

    @Override
    public void purchase(final String productId) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (billingProcessor != null) {
                    // The purchase flow is started from the environment's current activity, and
                    // its result comes back through onActivityResult.
                    billingProcessor.purchase(TPNEnvironment.getActivity(), productId);
                }
            }
        });
    }

    @Override
    public void purchaseSubscription(final String productId) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (billingProcessor != null) {
                    billingProcessor.subscribe(TPNEnvironment.getActivity(), productId);
                }
            }
        });
    }

    @Override
    public void loadProducts(final ArrayList<String> products, final Callback callback) {
        // The count, callback and list are reset as the background query starts, after the
        // queries of an earlier request, so its results are not counted toward this one.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                productListSize = products.size();
                detailAnswers = 0;
                GoogleIAP.this.loadProductsCallback = callback;
                skuDetailsList.clear();
                buildListingDetails(products);
            }
        });
    }

    @Override
    public void consumePurchase(final String productId) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (billingProcessor != null) {
                    billingProcessor.consumePurchase(productId);
                }
            }
        });
    }

    @Override
    public void onConsumePurchase() {
        HashMap<String, Object> transactionMap = new HashMap<>();
        // The consumed message carries only the state, with no product identifier.
        transactionMap.put("state", "consumed");

        HashMap<String, Object> message = new HashMap<>();
        message.put("name", "storeTransaction");
        message.put("transaction", transactionMap);
        moduleListener.invokeWithDirectly(message);
    }

    @Override
    public void acknowledgeConsume(final String productId) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (billingProcessor != null) {
                    billingProcessor.acknowledgeConsume(productId);
                }
            }
        });
    }

    /**
     * The listener and processor are set here. Purchase, restore and consume do nothing before
     * this runs.
     */
    public void init(Callback moduleListener, String licenseKey){
        // The listener is assigned before the processor is built and connected, so callbacks from
        // that setup already find it set.
        this.moduleListener = moduleListener;
        // This instance is passed as the billing handler, so all processor events come back to the
        // methods above.
        this.billingProcessor = new BillingProcessor(TPNEnvironment.getActivity() , licenseKey, this);
        this.billingProcessor.connect(TPNEnvironment.getActivity());
    }

    @Override
    public void onRestore() {
        ArrayList<TransactionDetails> transactions = new ArrayList<>();
        // Owned products and subscriptions are read from the processor, and entries whose
        // transaction details are null are dropped.
        List<String> owned = billingProcessor.listOwnedProducts();

        for(String productId : owned) {
            TransactionDetails details = billingProcessor.getPurchaseTransactionDetails(productId);
            if (details != null) {
                transactions.add(details);
            }
        }

        List<String> ownedSubs = billingProcessor.listOwnedSubscriptions();

        for(String productId : ownedSubs) {
            TransactionDetails details = billingProcessor.getSubscriptionTransactionDetails(productId);
            if (details != null) {
                transactions.add(details);
            }
        }

        // Each owned item is sent as its own storeTransaction message with state "restored". If
        // nothing is owned, no message is sent.
        for(TransactionDetails details:transactions){
            Map<String, Object> transactionMap = transactionDetailsToMap(details, "restored");
            HashMap<String, Object> message = new HashMap<>();
            message.put("name", "storeTransaction");
            message.put("transaction", transactionMap);
            moduleListener.invokeWithDirectly(message);
        }

    }

}
