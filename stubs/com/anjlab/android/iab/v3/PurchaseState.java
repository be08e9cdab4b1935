// Stand-in for the billing library's purchase states, in the order 0, 1, 2 of the purchase JSON.
package com.anjlab.android.iab.v3;

public enum PurchaseState {
    PurchasedSuccessfully,
    Canceled,
    Refunded
}
