// Stand-in for the billing library's PurchaseInfo: a purchase's JSON, its signature, and what is parsed
// from that JSON (null where it can't be read).
package com.anjlab.android.iab.v3;

import org.json.JSONObject;

import java.util.Date;

public class PurchaseInfo {
    public final String responseData;
    public final String signature;
    public PurchaseData purchaseData;

    public PurchaseInfo(String responseData, String signature) {
        this.responseData = responseData;
        this.signature = signature;
        try {
            JSONObject json = new JSONObject(responseData);
            PurchaseData data = new PurchaseData();
            data.orderId = json.optString("orderId");
            data.packageName = json.optString("packageName");
            data.productId = json.getString("productId");
            data.purchaseTime = json.has("purchaseTime") ? new Date(json.getLong("purchaseTime")) : null;
            data.purchaseState = PurchaseState.values()[json.optInt("purchaseState")];
            data.purchaseToken = json.optString("purchaseToken");
            purchaseData = data;
        } catch (Exception e) {
            purchaseData = null;
        }
    }
}
