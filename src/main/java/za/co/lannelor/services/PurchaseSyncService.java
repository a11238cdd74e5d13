/*
 * Keeps local purchase data in step with in-app billing through three background jobs: recording
 * an entitlement for a just-completed purchase, restoring entitlements for every owned item, and
 * refreshing store prices. onHandleIntent hands each intent to executeSync, which reads three
 * boolean extras and runs each requested job in a fixed order: process, then restore, then prices.
 * Outside store mode a job is skipped, but its completion broadcast is still sent. Restore and
 * price sync only open a BillingProcessor kept in a field; their work finishes later in that
 * processor's onBillingInitialized callback, which writes through the content provider, broadcasts
 * completion and releases the processor.
 */
package za.co.lannelor.services;

import android.app.IntentService;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.BillingUtils;
import za.co.lannelor.util.LogUtils;
import za.co.lannelor.util.SerializedTransactionDetails;

/**
 * Runs as an IntentService, so intents are handled one at a time on a single worker thread.
 */
public class PurchaseSyncService extends IntentService {

    private static final String TAG = LogUtils.makeLogTag(PurchaseSyncService.class);

    /**
     * Boolean intent extras that choose the jobs to run; several may be set on one intent.
     */
    public static final String FLAG_RESTORE_PURCHASES = "flag_restore_purchases";
    public static final String FLAG_SYNC_PRICES = "flag_sync_prices";
    public static final String FLAG_PROCESS_PURCHASE = "flag_process_purchase";
    /**
     * Int extra with the local product id; zero or a negative value means no product.
     */
    public static final String FLAG_PRODUCT_ID = "product_id";
    /**
     * Serializable extra holding the SerializedTransactionDetails of the purchase being processed.
     */
    public static final String FLAG_TRANSACTION = "transaction";
    /**
     * Local broadcast actions, one per job, sent when that job ends or is skipped.
     */
    public static final String RESTORE_PURCHASES_COMPLETE = "com.lannelor.appstore.lannelor.purchase.sync.complete";
    public static final String SYNC_PRICES_COMPLETE = "com.lannelor.appstore.lannelor.prices.sync.complete";
    public static final String PURCHASE_PROCESS_COMPLETE = "com.lannelor.appstore.lannelor.purchase.process.complete";

    /**
     * Kept in fields because the handler callbacks read them back; each new run replaces the
     * previous processor.
     */
    public BillingProcessor restorePurchaseBillingProcessor;
    public BillingProcessor syncPricesBillingProcessor;


    /**
     * The tag passed to super becomes the name of the worker thread.
     */
    public PurchaseSyncService(){
        super(TAG);
    }

    /**
     * Run service as an asynchronous intent
     * */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Locks on the service instance around the whole sync, so other code synchronizing on this
        // object cannot interleave with it.
        synchronized (this) {
            executeSync(intent);
        }
    }

    /**
     * The main sync method executed by the intent service. Includes both retrieving product details
     * from remote service and updating the local database.
     * */
    @WorkerThread
    protected void executeSync(Intent intent){

        // Each flag defaults to false when absent, so an intent without extras does nothing.
        boolean processPurchase = intent.getBooleanExtra(FLAG_PROCESS_PURCHASE, false);
        boolean restorePurchases = intent.getBooleanExtra(FLAG_RESTORE_PURCHASES, false);
        boolean syncPrices = intent.getBooleanExtra(FLAG_SYNC_PRICES, false);

        // only run services in store mode
        boolean runServices = LannelorApplication.isStoreMode();

        // In both branches receivers get the same completion action, whether or not the work ran.
        if(processPurchase) {
            if(runServices) {
                executeProcessPurchase(intent);
            }else{
                Intent localIntent = new Intent();
                localIntent.setAction(PURCHASE_PROCESS_COMPLETE);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
            }
        }

        if(restorePurchases) {
            if(runServices) {
                executeRestorePurchases();
            } else{
                Intent localIntent = new Intent();
                localIntent.setAction(RESTORE_PURCHASES_COMPLETE);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
            }
        }

        if(syncPrices){
            if(runServices) {
                executeSyncPrices();
            }else{
                Intent localIntent = new Intent();
                localIntent.setAction(SYNC_PRICES_COMPLETE);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
            }
        }


    }


    @WorkerThread
    private void executeSyncPrices(){

        // Only starts the billing connection; prices are fetched and stored later in
        // SyncPricesBillingHandler.onBillingInitialized, possibly after onHandleIntent has
        // returned.
        Context context = LannelorApplication.instance().getApplicationContext();

        SyncPricesBillingHandler callback = new SyncPricesBillingHandler(this);
        syncPricesBillingProcessor = new BillingProcessor(context, context.getString(R.string.IN_APP_BILLING_PUBLIC_KEY), callback);
    }

    @WorkerThread
    private void executeRestorePurchases(){

        Context context = LannelorApplication.instance().getApplicationContext();

        // As with price sync, the restore work runs in the handler's onBillingInitialized once
        // billing is ready.
        RestorePurchaseBillingHandler callback = new RestorePurchaseBillingHandler(this);
        restorePurchaseBillingProcessor = new BillingProcessor(context, context.getString(R.string.IN_APP_BILLING_PUBLIC_KEY), callback);
    }

    @WorkerThread
    private void executeProcessPurchase(Intent intent){

        Context context = LannelorApplication.instance().getApplicationContext();

        // Returns early when the id extra is missing or non-positive, or when no local product row
        // matches.
        Product product = getProductFromIntent(intent);
        if(product == null) {
            Log.e(TAG, "Product not found.");
            return;
        }

        Bundle args = intent.getExtras();
        // A product was found, so the product id extra exists and getExtras cannot be null here; a
        // missing transaction extra still ends the method.
        SerializedTransactionDetails transactionDetails = (SerializedTransactionDetails)args.getSerializable(FLAG_TRANSACTION);
        if(transactionDetails == null) {
            Log.e(TAG, "Transaction details could not be retrieved!");
            return;
        }

        Log.v(TAG, "PurchaseSyncService::executeSync " + product.getLabel() + " " + transactionDetails.productId + " " + transactionDetails.purchaseToken);

        // The entitlement is tied to the user in the current auth credentials.
        int userId = AccountUtils.getAuthCredentials().getUserId();
        // Checks for an existing row by product name and user so a repeated purchase intent does
        // not insert a duplicate entitlement.
        Entitlement entitlement = getEntitlementByProductName(userId, product.getName());
        if(entitlement == null) {
            // Initialize new entitlement
            entitlement = new Entitlement();
            entitlement.setDateCreated(new Date());
            entitlement.setProductName(product.getName());
            entitlement.setUserId(userId);

            // save entitlement
            ContentResolver resolver = context.getContentResolver();
            Uri uri = LannelorContract.Entitlements.buildEntitlementsUri();
            ContentValues values = LannelorContract.Entitlements.toValues(entitlement);
            resolver.insert(uri, values);
        }

        // Sent whether the entitlement was just inserted or already existed.
        Intent localIntent = new Intent();
        localIntent.setAction(PURCHASE_PROCESS_COMPLETE);
        // Broadcasts the Intent to receivers in this application.
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

        ContentResolver resolver = context.getContentResolver();
        // Tells observers of this library product URI to reload, so UI bound to it can reflect the
        // new entitlement.
        resolver.notifyChange(LannelorContract.Products.buildLibraryProductUri(product.getProductId()), null);

    }

    @Nullable
    private Product getProductFromIntent(Intent intent) {

        Product product = null;

        // A missing extra yields 0, which the check below treats the same as an invalid id.
        int productId = intent.getIntExtra(FLAG_PRODUCT_ID, 0);

        if(productId <= 0){
            return null;
        }

        Cursor cursor = getContentResolver().query(LannelorContract.Products.buildLibraryProductUri(productId), null, null, null, null);
        // Only the first row is converted; the cursor is closed on both outcomes before returning.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            product = LannelorContract.Products.toProduct(cursor);
        }
        cursor.close();

        return product;
    }

    @Nullable
    private Entitlement getEntitlementByProductName(int userId, String productName){

        Entitlement entitlement = null;

        // Matches on product name and user id together; both values are bound as string arguments.
        Cursor cursor = this.getContentResolver().query(LannelorContract.Entitlements.buildEntitlementsUri(), null, "PRODUCT_NAME = ?" + " AND " +
                "USER_ID = ?", new String[]{ String.valueOf(productName), String.valueOf(userId) }, null);

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            entitlement = LannelorContract.Entitlements.toEntitlement(cursor);
        }
        cursor.close();

        return entitlement;
    }

    /**
     * Returns products whose product_name or iap_id equals the fragment; the caller owns the
     * cursor and must close it.
     */
    private Cursor getProductsByIapFragment(String iapIdFragment){

        Context context = LannelorApplication.instance().getApplicationContext();

        ContentResolver cr = context.getContentResolver();
        Uri productsUri = LannelorContract.Products.buildProductsUri();

        // The same value is bound to both placeholders, so either column may match.
        return cr.query(productsUri, null,
                "products.product_name = ? OR " +
                        "products.iap_id = ?",
                new String[]{iapIdFragment, iapIdFragment}, null);
    }

    /**
     * Shared base that only logs the billing callbacks; each subclass supplies
     * onBillingInitialized, where the real work happens.
     */
    private abstract class BillingSyncHandler implements BillingProcessor.IBillingHandler {

        @Override
        public void onPurchaseHistoryRestored() {
            Log.v(TAG, "onPurchaseHistoryRestored");
        }

        @Override
        public void onBillingError(int errorCode, Throwable error) {
            Log.e(TAG, "Billing Error :" + errorCode, error);
        }

        @Override
        public void onProductPurchased(String productId, TransactionDetails details) {
            Log.v(TAG, "onProductPurchased :" + productId);
        }
    }

    private class RestorePurchaseBillingHandler extends BillingSyncHandler {

        public Service service;

        RestorePurchaseBillingHandler(Service service) {
            this.service = service;
        }

        @Override
        public void onPurchaseHistoryRestored() {
            Log.v(TAG, "onPurchaseHistoryRestored");
        }

        @Override
        public void onBillingInitialized() {

            Log.v(TAG, "RestorePurchaseBillingHandler:onBillingInitialized");

            // Refreshes the processor's owned-purchase list before listOwnedProducts reads it
            // below.
            restorePurchaseBillingProcessor.loadOwnedPurchasesFromGoogle();

            Context context = LannelorApplication.instance().getApplicationContext();

            List<String> products = restorePurchaseBillingProcessor.listOwnedProducts();
            for(String productIAP: products){
                Log.v(TAG, "Found billing product: " + productIAP);
                // Empty ids are skipped before any lookup is made.
                if(TextUtils.isEmpty(productIAP)) {
                    continue;
                }
                // The billing id is reduced to a fragment, which is then matched against either a
                // product name or an iap id.
                String iapIdFragment = BillingUtils.getIdFragmentFromAssetIAP(context, productIAP);

                Cursor cursor = getProductsByIapFragment(iapIdFragment);

                // Grant entitlements for each product
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    Product product = LannelorContract.Products.toProduct(cursor);
                    int userId = AccountUtils.getAuthCredentials().getUserId();
                    Entitlement entitlement = getEntitlementByProductName(userId, product.getName());
                    if(entitlement == null) {
                        Log.v(TAG, "Adding entitlement product: " + product.getProductId());
                        // Initialize new entitlement
                        entitlement = new Entitlement();
                        entitlement.setDateCreated(new Date());
                        entitlement.setProductName(product.getName());
                        entitlement.setUserId(userId);

                        // save entitlement
                        ContentResolver resolver = context.getContentResolver();
                        Uri uri = LannelorContract.Entitlements.buildEntitlementsUri();
                        ContentValues values = LannelorContract.Entitlements.toValues(entitlement);
                        resolver.insert(uri, values);
                    }
                }
                // Closed on every iteration, matched or not, so no cursor outlives its loop step.
                cursor.close();
            }

            // Sent after all owned items are checked, even if none produced a new entitlement.
            Intent localIntent = new Intent();
            localIntent.setAction(RESTORE_PURCHASES_COMPLETE);
            // Broadcasts the Intent to receivers in this application.
            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

            // Released last, after the broadcast; the field keeps the released processor until the
            // next restore run replaces it.
            restorePurchaseBillingProcessor.release();
        }
    }

    private class SyncPricesBillingHandler extends BillingSyncHandler {

        public Service service;

        SyncPricesBillingHandler(Service service) {
            this.service = service;
        }

        @Override
        public void onBillingInitialized() {

            Log.v(TAG, "SyncPricesBillingHandler::onBillingInitialized");

            Context context = LannelorApplication.instance().getApplicationContext();

            // Every known store id is requested, in groups, below.
            ArrayList<String> skus = BillingUtils.getProductGoogleIAPList();
            List<SkuDetails> details = new ArrayList<>();
            try {
                // Requests go out in groups of at most 20; for example 45 ids become three calls
                // of 20, 20 and 5. Each group is copied into a new ArrayList because the partition
                // is a view.
                List<List<String>> skuPartitions = Lists.partition(skus, 20);
                for (List<String> partition : skuPartitions) {
                    List<SkuDetails> partitionDetails = syncPricesBillingProcessor.getPurchaseListingDetails(new ArrayList<>(partition));
                    // A null group result is skipped; an exception stops the remaining groups, but
                    // details already collected are still stored.
                    if (partitionDetails != null) {
                        details.addAll(partitionDetails);
                    }
                }
            } catch(Exception e) {
                Log.e(TAG, "Error retrieving products from billing process.", e);
            }

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for(SkuDetails detail: details)
            {
                ContentValues values = new ContentValues();

                // The fragment is the fallback name, replaced by the local product name when a
                // product matches.
                String productName = BillingUtils.getIdFragmentFromAssetIAP(context, detail.productId);

                Cursor cursor = getProductsByIapFragment(productName);
                // When several products match, the first row wins.
                if (cursor.getCount() > 0 ) {
                    cursor.moveToFirst();
                    Product product = LannelorContract.Products.toProduct(cursor);
                    productName = product.getName();
                }
                cursor.close();

                values.put("PRODUCT_NAME", productName);
                // Records the sync time in epoch milliseconds.
                values.put("_updated", new Date().getTime());
                values.put("IAP_ID", detail.productId);
                values.put("CURRENCY", detail.currency);
                values.put("PRICE_TEXT", detail.priceText);
                values.put("PRICE_VALUE", detail.priceValue);

                // Every detail becomes an insert; all inserts run together as one batch below.
                operations.add(ContentProviderOperation.newInsert(LannelorContract.GoogleProducts.buildGoogleProductsUri())
                        .withValues(values)
                        .build());
            }

            try
            {
                // An empty list skips both the batch and the change notification; the notification
                // only follows a batch that did not throw.
                if(operations.size() > 0) {
                    ContentResolver resolver = LannelorApplication.instance().getContentResolver();
                    resolver.applyBatch(LannelorContract.CONTENT_AUTHORITY, operations);

                    resolver.notifyChange(LannelorContract.Products.buildLibraryProductsUri(), null);
                }
            } catch(RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }

            // Sent even when fetching or the batch failed, so receivers cannot tell success from
            // failure by this action.
            Intent localIntent = new Intent();
            localIntent.setAction(SYNC_PRICES_COMPLETE);
            // Broadcasts the Intent to receivers in this application.
            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

            // Released after the broadcast, as in the restore handler; a later sync creates a
            // fresh processor.
            syncPricesBillingProcessor.release();
        }
    }
}
