/*
 * Checks buying, restoring and pricing through the runtime's requests, and also uses IAPManager,
 * BillingUtils and ConfigModel directly. setUp registers two products with BillingClient before
 * the launch, so premium and bronze have store prices and can be bought. Game ids such as premium
 * are answered to the runtime, while store ids such as PREMIUM reach the store and Tenjin. Each
 * promise from promise() writes one line to settled, so a test can compare the exact order and
 * text of every resolve and reject.
 */
package com.fenroren.tsugunai;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.tenjin.android.TenjinSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.fenroren.tsugunai.AppHarness.calls;
import static com.fenroren.tsugunai.AppHarness.idle;
import static com.fenroren.tsugunai.AppHarness.launch;
import static com.fenroren.tsugunai.AppHarness.runtime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private static final String PREMIUM = "com.fenroren.tsugunai.premium";

    private ActivityController<MainActivity> controller;
    /** What the promises made by promise() were settled with, one line each. */
    private final List<String> settled = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHarness.reset();
        // Prices are in micros: 4990000 is 4.99 USD, which matches the "$4.99" shown and the 4.99
        // recorded by Tenjin.
        BillingClient.addProduct(new ProductDetails(PREMIUM, "Premium", 4990000, "USD", "$4.99"));
        BillingClient.addProduct(new ProductDetails("bronze", "Bronze", 990000, "USD", "$0.99"));
        controller = launch();
    }

    private Promise promise(final String name) {
        // Each settle appends one line that names the promise, so settled shows both order and
        // outcome.
        return new Promise(new ResolveCallback() {
            @Override
            public void invoke(Object value) {
                settled.add(name + " resolved " + value);
            }
        }, new RejectCallback() {
            @Override
            public void invoke(String code, String message, Exception e) {
                settled.add(name + " rejected " + code + " " + message);
            }
        });
    }

    @Test
    public void paidPurchaseUnlocksTheProduct() {
        // Only the next purchase flow succeeds; without this call the purchase is unpaid, as the
        // next test shows.
        BillingClient.succeedNextFlow();
        runtime().requestPurchase(20, "premium");
        idle();

        // The answer carries the game id premium, not the store id, after true.
        assertEquals(Collections.singletonList("respondPurchase 20 true [\"premium\"]"), calls("respondPurchase"));
        // Owning premium turns the second tag into premium, where a user without it is tagged
        // free.
        assertEquals(Collections.singletonList("setTags [\"tsugunai\",\"premium\"]"), calls("setTags"));
        // The next layout leaves out the banner.
        assertEquals(1, AppHarness.contentView(controller.get()).getChildCount());
        List<String> transactions = TenjinSDK.getInstance(controller.get(), null).transactions;
        String transaction = transactions.get(transactions.size() - 1);
        // The transaction line carries the store id, the currency, quantity 1, the price 4.99 from
        // micros and the order id, followed by the purchase's JSON.
        assertTrue(transaction, transaction.startsWith(PREMIUM + " USD 1 4.99 GPA.0000-1 {\"orderId\":\"GPA.0000-1\""));
    }

    @Test
    public void unpaidPurchaseChangesNothing() {
        runtime().requestPurchase(21, "premium");
        idle();

        // A failed flow answers false and null and leaves purchases, tags and layout as they were;
        // two children means the banner is still there.
        assertEquals(Collections.singletonList("respondPurchase 21 false null"), calls("respondPurchase"));
        assertEquals(Collections.emptyList(), calls("setTags"));
        assertEquals(0, new UserModel().getPurchases().length());
        assertEquals(2, AppHarness.contentView(controller.get()).getChildCount());
    }

    @Test
    public void restoreTakesWhatTheStoreHolds() {
        // Restore replaces the locally held silver with what the store holds, so the user ends
        // with bronze and is tagged free.
        new UserModel().setPurchases(new JSONArray().put("silver"));
        BillingClient.addPurchase(new Purchase("bronze", "GPA.1", "token-1"));
        runtime().requestRestorePurchases(22);
        idle();

        assertEquals(Collections.singletonList("respondRestorePurchases 22 true [\"bronze\"]"), calls("respondRestorePurchases"));
        assertEquals(Collections.singletonList("setTags [\"tsugunai\",\"free\"]"), calls("setTags"));
    }

    @Test
    public void pricesComeByGameIdOrFromTheMockWhenTheStoreFails() {
        // Only the first setup fails, so that preload answers with a fixed price list that
        // includes ids the store never listed, and the second reaches the store and lists just the
        // two registered products.
        BillingClient.failNextSetup(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        runtime().requestPreloadStore(null);
        idle();
        runtime().requestPreloadStore(null);
        idle();

        assertEquals(Arrays.asList(
                "setPlatformData prices {\"premium\":\"$4.99\",\"remove_ads\":\"$2.99\",\"bronze\":\"$0.99\",\"silver\":\"$2.99\",\"gold\":\"$4.99\",\"platinum\":\"$9.99\"}",
                "setPlatformData prices {\"premium\":\"$4.99\",\"bronze\":\"$0.99\"}"),
                calls("setPlatformData prices"));
    }

    @Test
    public void iapManagerRejectsUnknownProductsAndFailedSetups() {
        IAPManager iapManager = new IAPManager(controller.get());
        // Buying an id that getItems has not listed is rejected with PROMISE_BUY_ITEM.
        iapManager.buyItem("never.listed", promise("buy"));
        idle();
        // A failed setup makes getItems reject with E_SERVICE_ERROR3 and the billing-unavailable
        // text.
        BillingClient.failNextSetup(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        new IAPManager(controller.get()).getItems(new String[]{"bronze"}, promise("items"));
        idle();

        assertEquals(Arrays.asList(
                "buy rejected PROMISE_BUY_ITEM The product was not found. Please fetch products first by calling getItems",
                "items rejected E_SERVICE_ERROR3 Billing is unavailable. This may be a problem with your device, or the Play Store may be down."),
                settled);
    }

    @Test
    public void billingUtilsNamesCodesAndSettlesEachKeyOnce() {
        BillingUtils utils = BillingUtils.getInstance();
        utils.rejectPromiseWithBillingError(promise("cancel"), BillingClient.BillingResponseCode.USER_CANCELED);
        // Even OK, passed as an error, rejects as E_UNKNOWN with the code and its name.
        utils.rejectPromiseWithBillingError(promise("ok"), BillingClient.BillingResponseCode.OK);
        // getBillingResponseCodeName has no name for 8, so the message prints its name as null.
        utils.rejectPromiseWithBillingError(promise("unlisted"), 8);
        assertEquals("ITEM_ALREADY_OWNED", utils.getBillingResponseCodeName(7));

        utils.addPromiseForKey("KEY", promise("first"));
        // Promises added under one key are settled together, in the order they were added.
        utils.addPromiseForKey("KEY", promise("second"));
        utils.resolvePromisesForKey("KEY", "done");
        // Settling removes the key's promises, so this reject and the next resolve reach no
        // promise and settled gains no more lines.
        utils.rejectPromisesWithBillingError("KEY", BillingClient.BillingResponseCode.ERROR);
        utils.resolvePromisesForKey("KEY", "again");

        assertEquals(Arrays.asList(
                "cancel rejected E_USER_CANCELLED Payment is Cancelled.",
                "ok rejected E_UNKNOWN Purchase failed with code: 0(OK)",
                "unlisted rejected E_UNKNOWN Purchase failed with code: 8(null)",
                "first resolved done",
                "second resolved done"), settled);
    }

    @Test
    public void configMapsProductsBothWaysAndKeepsThemWithoutMapping() throws Exception {
        ConfigModel mapped = new ConfigModel("com.example.game",
                new JSONObject("{\"game\": {\"iap\": {\"mapping\": [[\"a\", \"store.a\"], [\"b\", \"store.b\"]]}}}"));
        // Without the reverse flag a game id maps to its store id, and with it a store id maps
        // back to its game id.
        assertEquals("store.b", mapped.mapIAPProduct("b", false));
        assertEquals("a", mapped.mapIAPProduct("store.a", true));
        // An id absent from the mapping is returned unchanged.
        assertEquals("c", mapped.mapIAPProduct("c", false));
        assertEquals("[\"store.a\",\"c\"]", mapped.mapIAPProducts(new JSONArray("[\"a\",\"c\"]"), false).toString());

        ConfigModel plain = new ConfigModel("game", new JSONObject("{\"game\": {\"iap\": {}}}"));
        JSONArray ids = new JSONArray("[\"a\"]");
        assertEquals("a", plain.mapIAPProduct("a", false));
        // With no mapping, the very same array object comes back rather than a copy.
        assertSame(ids, plain.mapIAPProducts(ids, true));
    }
}
