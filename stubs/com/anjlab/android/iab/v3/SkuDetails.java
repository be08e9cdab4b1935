// Stand-in for the billing library's SkuDetails: one listed product, its price in micros and as text.
package com.anjlab.android.iab.v3;

import java.text.NumberFormat;
import java.util.Currency;

public class SkuDetails {
    public final String productId;
    public final String title;
    public final String description;
    public final long priceLong;
    public final Double priceValue;
    public final String currency;
    public final String priceText;

    public SkuDetails(String productId, String title, String description, long priceLong, String currency) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.priceLong = priceLong;
        this.priceValue = priceLong / 1000000d;
        this.currency = currency;
        // Formatted here in the default locale; the library uses the store's own price text.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currency));
        this.priceText = format.format(priceValue);
    }
}
