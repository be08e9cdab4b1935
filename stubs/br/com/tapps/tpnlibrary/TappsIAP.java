// Stand-in for the host framework's in-app purchase module type, which the host calls.
package br.com.tapps.tpnlibrary;

import java.util.ArrayList;
import java.util.Map;

import plugin.tpnlibrarybase.Callback;

public interface TappsIAP {
    void finishTransaction(Map transaction);
    void restore();
    void purchase(String productId);
    void purchaseSubscription(String productId);
    void loadProducts(ArrayList<String> products, Callback callback);
    void consumePurchase(String productId);
    void acknowledgeConsume(String productId);
}
