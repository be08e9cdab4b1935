/*
 * Checks what GoogleIAP sends back when it runs against the stub store. Each test gets a fresh
 * Host and plug-in from start. messages gathers what the plug-in sends through its init callback,
 * and answers gathers the loadProducts replies. Both are copy-on-write lists, so an add from
 * another thread never breaks a read in progress. Purchase results go in through pay and the stub
 * answers them at once, while other calls are followed by Example.settle before anything is read.
 */
package plugin.tpngoogleiap;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {
    private final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> answers = new CopyOnWriteArrayList<>();
    private ActivityController<Example.Host> host;
    private GoogleIAP plugin;

    @Before
    public void start() {
        host = Example.startHost();
        plugin = new GoogleIAP();
        plugin.init(messages::add, "");
    }

    private static ArrayList<String> ids(String... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    private Map<?, ?> transaction(int index) {
        assertEquals("storeTransaction", messages.get(index).get("name"));
        return (Map<?, ?>) messages.get(index).get("transaction");
    }

    private List<?> products(int index) {
        return (List<?>) answers.get(index).get("products");
    }

    /**
     * Delivers the JSON as a successful purchase-flow result. The stub parses it, records the
     * product as owned and answers synchronously. purchaseState 0, 1 and 2 become
     * PurchasedSuccessfully, Canceled and Refunded. The JSON is returned to compare with
     * originalJson and receipt.
     */
    private String pay(String productId, int purchaseState, boolean withTime) throws Exception {
        JSONObject data = new JSONObject().put("orderId", "o").put("packageName", "pkg")
                .put("productId", productId).put("purchaseState", purchaseState).put("purchaseToken", "t");
        if (withTime) {
            data.put("purchaseTime", 1700000000000L);
        }
        host.get().onActivityResult(BillingProcessor.PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", data.toString()).putExtra("INAPP_DATA_SIGNATURE", "s"));
        return data.toString();
    }

    @Test
    public void loadProducts() throws Exception {
        plugin.loadProducts(ids("coins_100", "vip_monthly", "unknown"), answers::add);
        Example.settle();
        assertEquals(1, answers.size());
        // 990000 micros gives price 0.99, and "$0.99" is SkuDetails formatting 0.99 USD in the
        // default locale, so this line depends on that locale.
        assertEquals(Map.of("title", "100 Coins", "description", "A bag of 100 coins", "price", 0.99,
                "localizedPrice", "$0.99", "productIdentifier", "coins_100", "priceAmountMicros", 990000L,
                "priceCurrencyCode", "USD"), products(0).get(0));
        assertEquals(2, products(0).size());
        plugin.loadProducts(ids("no_ads"), answers::add);
        Example.settle();
        assertEquals(2, answers.size());
    }

    @Test
    public void unpaidPurchaseAndSubscriptionFail() throws Exception {
        plugin.purchase("coins_100");
        plugin.purchaseSubscription("vip_monthly");
        plugin.purchase("unknown");
        Example.settle();
        // The stub never takes payment: a listed product fails with 1, USER_CANCELED, and unknown
        // fails with 4, ITEM_UNAVAILABLE.
        assertEquals(Map.of("state", "failed", "errorType", 1,
                "errorString", "An error has occurred during your purchase. Code: 1"), transaction(0));
        assertEquals(1, transaction(1).get("errorType"));
        assertEquals(4, transaction(2).get("errorType"));
    }

    @Test
    public void paidPurchaseAndItsStates() throws Exception {
        String data = pay("coins_100", 0, true);
        pay("no_ads", 1, true);
        pay("vip_monthly", 2, false);
        assertEquals(Map.of("identifier", "o", "packageName", "pkg", "productIdentifier", "coins_100",
                "date", 1700000000000L, "state", "purchased", "token", "t", "originalJson", data,
                "receipt", data, "signature", "s"), transaction(0));
        assertEquals("cancelled", transaction(1).get("state"));
        assertEquals("refunded", transaction(2).get("state"));
        // With withTime false, purchaseTime is left out of the JSON, so the stub's purchaseTime is
        // null and no date is expected.
        assertFalse(transaction(2).containsKey("date"));
    }

    @Test
    public void restoreSendsInAppPurchasesBeforeSubscriptions() throws Exception {
        // The subscription is paid first, yet coins_100 is expected first, so the order checked is
        // in-app before subscriptions, not purchase order.
        pay("vip_monthly", 0, true);
        pay("coins_100", 0, true);
        messages.clear();
        plugin.restore();
        Example.settle();
        assertEquals(2, messages.size());
        assertEquals("coins_100", transaction(0).get("productIdentifier"));
        assertEquals("restored", transaction(1).get("state"));
        assertEquals("vip_monthly", transaction(1).get("productIdentifier"));
    }

    @Test
    public void consumeAndAcknowledgeNeedOwnership() throws Exception {
        pay("coins_100", 0, true);
        plugin.consumePurchase("coins_100");
        plugin.consumePurchase("coins_100");
        plugin.acknowledgeConsume("no_ads");
        Example.settle();
        // Index 0 is the purchase. The first consume removes coins_100 from the stub's owned
        // products, so the second one gets ITEM_NOT_OWNED, 8.
        assertEquals(Map.of("state", "consumed"), transaction(1));
        assertEquals(8, transaction(2).get("errorType"));
        assertEquals(8, transaction(3).get("errorType"));
    }

    @Test
    public void afterDestroyNothingReachesTheHost() throws Exception {
        host.pause().stop().destroy();
        plugin.loadProducts(ids("coins_100"), answers::add);
        Example.settle();
        pay("coins_100", 0, true);
        assertTrue(messages.isEmpty());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void productIdsGoInBatchesOfAtMostTwenty() throws Exception {
        Path listing = Files.createTempFile("listing", ".properties");
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < 45; i++) {
            // Lines look like "p0=subs|T|D|1000000|USD". That gives 15 subscriptions (p0, p3 …
            // p42) and 30 in-app ids, and both counts are over the stub's limit of 20 ids a query.
            ids.add("p" + i + (i % 3 == 0 ? "=subs" : "=inapp") + "|T|D|1000000|USD");
        }
        Files.write(listing, ids);
        ids.replaceAll(line -> line.substring(0, line.indexOf('=')));
        // The stub reads billing.listing in connect, so the property is set around a second start
        // that rebuilds host and plug-in. It is then cleared so other tests get the default
        // listing.
        System.setProperty("billing.listing", listing.toString());
        start();
        System.clearProperty("billing.listing");
        plugin.loadProducts(ids, answers::add);
        Example.settle();
        // The stub fails any query of over 20 ids with DEVELOPER_ERROR. No message and 45 products
        // in one answer therefore require the ids to go in batches of at most 20 and come back
        // joined.
        assertTrue(messages.isEmpty());
        assertEquals(45, products(0).size());
        plugin.loadProducts(ids("p1", "p3"), answers::add);
        Example.settle();
        // p1 is in-app and p3 is a subscription; answers.size() - 1 reads the newest answer.
        assertEquals(2, products(answers.size() - 1).size());
    }
}
