/*
 * Runs PurchaseSyncService's three intent flags (process a purchase, restore purchases, sync
 * prices) against the content provider, binding GooglePlayBillingStandIn where restore or sync
 * needs Google Play. setUp signs in user 5, inserts three products and captures the three
 * completion broadcasts in order. Each test sends intents through handle, then checks the
 * provider's rows and the broadcast actions.
 */
package za.co.lannelor.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static za.co.lannelor.TestSupport.*;
import static za.co.lannelor.services.PurchaseSyncService.*;

import android.content.ComponentName;
import android.content.Intent;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import za.co.lannelor.provider.LannelorContract.Entitlements;
import za.co.lannelor.provider.LannelorContract.GoogleProducts;
import za.co.lannelor.provider.LannelorContract.Products;
import za.co.lannelor.stubs.GooglePlayBillingStandIn;
import za.co.lannelor.util.BillingUtils;
import za.co.lannelor.util.SerializedTransactionDetails;

@RunWith(RobolectricTestRunner.class)
public class PurchaseSyncServiceTest {
    /**
     * Every SKU is this prefix plus the product's IAP id or name, and listings and owned SKUs must
     * carry it for the service to map them back to products.
     */
    private static final String SKU_PREFIX = "com.lannelor.appstore.lannelor.";
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // Runs AsyncTask work inline on the calling thread, so whatever the service hands to an
        // AsyncTask has finished before handle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        signIn(5);
        insertProduct(1, "alpha", null, "APP");
        // Product 1 has no IAP id and product 3 an empty one, so both take their name as SKU; only
        // product 2 uses its IAP id.
        insertProduct(2, "beta", "beta_iap", "EPUB");
        insertProduct(3, "gamma", "", "PDF");
        broadcasts = localBroadcasts(PURCHASE_PROCESS_COMPLETE, RESTORE_PURCHASES_COMPLETE, SYNC_PRICES_COMPLETE);
    }

    /** Binds the stand-in where BillingProcessor looks for Google Play. */
    private static GooglePlayBillingStandIn bindGooglePlay() {
        GooglePlayBillingStandIn googlePlay = new GooglePlayBillingStandIn();
        // Robolectric hands googlePlay to any bindService call with an equal intent; without this
        // registration nothing answers the billing bind.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), googlePlay);
        return googlePlay;
    }

    private static void handle(Intent intent) {
        // Builds and creates a new service for every call and invokes onHandleIntent directly on
        // this thread, not through startService.
        Robolectric.buildService(PurchaseSyncService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    /**
     * Each row comes back as one "PRODUCT_NAME=name USER_ID=id" string.
     */
    private static List<String> entitlements() {
        return rows(Entitlements.buildEntitlementsUri(), null, null, "PRODUCT_NAME", "USER_ID");
    }

    @Test
    public void processedPurchaseEntitlesTheUserOnce() {
        SerializedTransactionDetails transaction = new SerializedTransactionDetails();
        transaction.productId = SKU_PREFIX + "alpha";
        transaction.purchaseToken = "purchase-token";
        Intent intent = new Intent().putExtra(FLAG_PROCESS_PURCHASE, true)
                .putExtra(FLAG_PRODUCT_ID, 1)
                .putExtra(FLAG_TRANSACTION, transaction);

        // Handling the same transaction twice must leave one entitlement row, yet each run still
        // sends its own completion broadcast.
        handle(intent);
        handle(intent);

        assertEquals(Collections.singletonList("PRODUCT_NAME=alpha USER_ID=5"), entitlements());
        assertEquals(Arrays.asList(PURCHASE_PROCESS_COMPLETE, PURCHASE_PROCESS_COMPLETE), actions(broadcasts));
        assertEquals(Collections.singletonList("ENTITLED=1"),
                rows(Products.buildLibraryProductUri(1), null, null, "ENTITLED"));
    }

    @Test
    public void purchaseOfAnUnknownProductOrWithoutTransactionStoresNothing() {
        SerializedTransactionDetails transaction = new SerializedTransactionDetails();
        // Product 99 was never inserted, and the second intent carries no FLAG_TRANSACTION at all.
        handle(new Intent().putExtra(FLAG_PROCESS_PURCHASE, true)
                .putExtra(FLAG_PRODUCT_ID, 99).putExtra(FLAG_TRANSACTION, transaction));
        handle(new Intent().putExtra(FLAG_PROCESS_PURCHASE, true)
                .putExtra(FLAG_PRODUCT_ID, 1));

        assertEquals(Collections.emptyList(), entitlements());
    }

    @Test
    public void restoreGrantsTheOwnedProducts() throws JSONException {
        // The owned SKU is product 2's IAP id, not its name, so the "beta" row shows the service
        // mapped it back; USER_ID 5 comes from signIn.
        bindGooglePlay().addOwnedSku(SKU_PREFIX + "beta_iap");

        handle(new Intent().putExtra(FLAG_RESTORE_PURCHASES, true));

        assertEquals(Collections.singletonList("PRODUCT_NAME=beta USER_ID=5"), entitlements());
        assertEquals(Collections.singletonList(RESTORE_PURCHASES_COMPLETE), actions(broadcasts));
    }

    @Test
    public void restoreWithNothingOwnedGrantsNothing() {
        // The first run has nothing bound and the second a service owning nothing; both must still
        // broadcast completion and store no entitlement.
        Intent restore = new Intent().putExtra(FLAG_RESTORE_PURCHASES, true);
        handle(restore);
        bindGooglePlay();
        handle(restore);

        assertEquals(Collections.emptyList(), entitlements());
        assertEquals(Arrays.asList(RESTORE_PURCHASES_COMPLETE, RESTORE_PURCHASES_COMPLETE), actions(broadcasts));
    }

    @Test
    public void pricesSyncIntoTheProductViews() throws JSONException {
        GooglePlayBillingStandIn googlePlay = bindGooglePlay();
        // Prices are in micros: 10990000 / 1,000,000 gives PRICE_VALUE 10.99 and 25500000 gives
        // 25.5; gamma gets no listing and so no Google product row.
        googlePlay.addListing(SKU_PREFIX + "alpha", "Alpha", "ZAR", 10990000, "R10.99");
        googlePlay.addListing(SKU_PREFIX + "beta_iap", "Beta", "ZAR", 25500000, "R25.50");
        Intent sync = new Intent().putExtra(FLAG_SYNC_PRICES, true);

        handle(sync);

        assertEquals(Arrays.asList("PRODUCT_NAME=alpha CURRENCY=ZAR PRICE_TEXT=R10.99 PRICE_VALUE=10.99",
                "PRODUCT_NAME=beta CURRENCY=ZAR PRICE_TEXT=R25.50 PRICE_VALUE=25.5"),
                rows(GoogleProducts.buildGoogleProductsUri(), null, null,
                        "PRODUCT_NAME", "CURRENCY", "PRICE_TEXT", "PRICE_VALUE"));
        assertEquals(Collections.singletonList(SYNC_PRICES_COMPLETE), actions(broadcasts));

        // Adding alpha again replaces its listing, so the second sync must update product 1 to
        // R12.00, while product 3, never listed, keeps a null PRICE_TEXT.
        googlePlay.addListing(SKU_PREFIX + "alpha", "Alpha", "ZAR", 12000000, "R12.00");
        handle(sync);

        assertEquals(Arrays.asList("product_id=1 PRICE_TEXT=R12.00", "product_id=2 PRICE_TEXT=R25.50",
                "product_id=3 PRICE_TEXT=null"), rows(Products.buildLibraryProductsUri(), null, null,
                "product_id", "PRICE_TEXT"));
    }

    @Test
    public void skuIsThePackageNameAndTheIapIdOrElseTheProductName() {
        assertEquals(Arrays.asList(SKU_PREFIX + "alpha", SKU_PREFIX + "beta_iap", SKU_PREFIX + "gamma"),
                BillingUtils.getProductGoogleIAPList());
        // A SKU without the prefix comes back unchanged.
        assertEquals("beta_iap", BillingUtils.getIdFragmentFromAssetIAP(app(), SKU_PREFIX + "beta_iap"));
        assertEquals("other.beta_iap", BillingUtils.getIdFragmentFromAssetIAP(app(), "other.beta_iap"));
    }
}
