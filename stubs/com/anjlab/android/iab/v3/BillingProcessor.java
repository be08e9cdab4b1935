// Stand-in for the billing library's BillingProcessor: a store that takes no payment and answers through
// the handler at once, on the calling thread. Its products are listed in stubs/listing.properties, or the
// file that the system property billing.listing names. Only a purchase result handed to
// handleActivityResult makes it own a product; it checks no signature.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BillingProcessor {
    public static final int PURCHASE_FLOW_REQUEST_CODE = 2061;
    private static final int USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ITEM_NOT_OWNED = 8;
    private static final int MAX_IDS_A_QUERY = 20;
    private static final String IN_APP = "inapp", SUBSCRIPTION = "subs";

    private final IBillingHandler handler;
    private final Properties listing = new Properties();
    private final Map<String, TransactionDetails> ownedProducts = new LinkedHashMap<>();
    private final Map<String, TransactionDetails> ownedSubscriptions = new LinkedHashMap<>();

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);
        void onPurchaseHistoryRestored();
        void onBillingError(int errorCode, Throwable error);
        void onBillingInitialized();
        void onProductDetailsFilled(ArrayList<SkuDetails> skuDetails);
        void onConsumePurchase();
        void onRestore();
    }

    /**
     * The context and license key are ignored here; the library uses the key to verify purchase
     * signatures.
     */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    public void connect(Activity activity) {
        try (Reader reader = new FileReader(System.getProperty("billing.listing", "stubs/listing.properties"))) {
            listing.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        handler.onBillingInitialized();
    }

    /**
     * Only forgets the listing here; the library also unbinds from the billing service.
     */
    public void release() {
        listing.clear();
    }

    private String[] listed(String productId, String kind) {
        String[] fields = listing.getProperty(productId, "").split("\\|");
        return fields[0].equals(kind) ? fields : null;
    }

    private void fillListingDetails(List<String> productIds, String kind) {
        if (productIds.size() > MAX_IDS_A_QUERY) {
            handler.onBillingError(DEVELOPER_ERROR, null);
            return;
        }
        ArrayList<SkuDetails> details = new ArrayList<>();
        for (String productId : productIds) {
            String[] fields = listed(productId, kind);
            if (fields != null) {
                details.add(new SkuDetails(productId, fields[1], fields[2], Long.parseLong(fields[3]), fields[4]));
            }
        }
        handler.onProductDetailsFilled(details);
    }

    public void getPurchaseListingDetails(ArrayList<String> productIds) {
        fillListingDetails(productIds, IN_APP);
    }

    public void getSubscriptionListingDetails(ArrayList<String> productIds) {
        fillListingDetails(productIds, SUBSCRIPTION);
    }

    /**
     * purchase and subscribe always fail at once here. They report USER_CANCELED for a product
     * listed in their kind and ITEM_UNAVAILABLE otherwise, where the library starts Google Play's
     * purchase flow.
     */
    public void purchase(Activity activity, String productId) {
        handler.onBillingError(listed(productId, IN_APP) == null ? ITEM_UNAVAILABLE : USER_CANCELED, null);
    }

    public void subscribe(Activity activity, String productId) {
        handler.onBillingError(listed(productId, SUBSCRIPTION) == null ? ITEM_UNAVAILABLE : USER_CANCELED, null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_FLOW_REQUEST_CODE) {
            return false;
        }
        Intent result = resultCode == Activity.RESULT_OK && data != null ? data : new Intent();
        PurchaseInfo info = new PurchaseInfo(result.getStringExtra("INAPP_PURCHASE_DATA"), result.getStringExtra("INAPP_DATA_SIGNATURE"));
        if (info.purchaseData == null) {
            handler.onBillingError(USER_CANCELED, null);
            return true;
        }
        String productId = info.purchaseData.productId;
        TransactionDetails details = new TransactionDetails(info);
        (listed(productId, SUBSCRIPTION) != null ? ownedSubscriptions : ownedProducts).put(productId, details);
        handler.onProductPurchased(productId, details);
        return true;
    }

    /**
     * Only calls onRestore here; the library asks Google Play for the owned purchases.
     */
    public void loadOwnedPurchasesFromGoogle() {
        handler.onRestore();
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<>(ownedProducts.keySet());
    }

    public List<String> listOwnedSubscriptions() {
        return new ArrayList<>(ownedSubscriptions.keySet());
    }

    public TransactionDetails getPurchaseTransactionDetails(String productId) {
        return ownedProducts.get(productId);
    }

    public TransactionDetails getSubscriptionTransactionDetails(String productId) {
        return ownedSubscriptions.get(productId);
    }

    public void consumePurchase(String productId) {
        if (ownedProducts.remove(productId) != null) {
            handler.onConsumePurchase();
        } else {
            handler.onBillingError(ITEM_NOT_OWNED, null);
        }
    }

    public void acknowledgeConsume(String productId) {
        if (!ownedProducts.containsKey(productId) && !ownedSubscriptions.containsKey(productId)) {
            handler.onBillingError(ITEM_NOT_OWNED, null);
        }
    }
}
