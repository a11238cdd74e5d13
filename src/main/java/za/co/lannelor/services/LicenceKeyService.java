/*
 * Checks or obtains a licence key for one product on a worker thread and reports the result as a
 * local broadcast. onHandleIntent validates the product id, requires an authenticated user and
 * loads the product from the local provider. retrieveLicenceKey then reuses a key stored for that
 * user and product, or requests a new one through LicenceKeyUtil. Failures are sent as
 * LICENCE_KEY_REQUEST_FAILED with a message, plus an error type for request errors and expiry; a
 * stored unexpired key is reported as LICENCE_KEY_REQUEST_SUCCESS. One broadcast intent is built
 * per request and carries the product and user ids through each step.
 */
package za.co.lannelor.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.ExecutionException;

import za.co.lannelor.R;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.LicenceKeyRequestException;
import za.co.lannelor.util.LicenceKeyUtil;
import za.co.lannelor.util.LogUtils;

public class LicenceKeyService extends IntentService {

    private static final String TAG = LogUtils.makeLogTag(LicenceKeyService.class);

    /**
     * Holds the same key string as EXTRA_PRODUCT_ID, so either constant reaches onHandleIntent
     * when starting the service.
     */
    public static final String FLAG_PRODUCT_ID = "product_id";
    public static final String LICENCE_KEY_REQUEST_SUCCESS = "com.lannelor.appstore.lannelor.key.request.success";
    public static final String LICENCE_KEY_REQUEST_FAILED  = "com.lannelor.appstore.lannelor.key.request.failed";
    public static final  String EXTRA_ERROR_MESSAGE = "error_message";
    public static final  String EXTRA_PRODUCT_ID = "product_id";
    public static final  String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ERROR_TYPE = "error_type";

    /**
     * IntentService uses this name for its worker thread.
     */
    public LicenceKeyService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (this) {
            Log.v(TAG, "Starting up licenseKeyService!");
            // A missing extra defaults to -1, which fails the productId > 0 check below and is
            // reported as an invalid product id.
            int productId = intent.getIntExtra(EXTRA_PRODUCT_ID, -1);
            AuthCredentials authCredentials = AccountUtils.getAuthCredentials();
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra(EXTRA_PRODUCT_ID, productId);
            // Ids are attached up front so that each broadcast, success or failure, tells
            // receivers which product and user it concerns.
            broadcastIntent.putExtra(EXTRA_USER_ID, authCredentials.getUserId());

            //Check productid validity
            if (productId > 0) {

                //Check if user is authenticated
                if (authCredentials.isAuthenticated()) {

                    //Load the product from the local database
                    Product product = loadProductById(productId);

                    //Check if product was found
                    if (product != null) {
                        retrieveLicenceKey(broadcastIntent, authCredentials, product);
                    } else {
                        broadcastFailedResponse(broadcastIntent, "Could not find product " +
                                "[productId=" + productId + "]");
                    }
                } else {
                    broadcastFailedResponse(broadcastIntent, "Requires login to retrieve a " +
                            "license key [productId=" + productId + "]");
                }
            } else {
                broadcastFailedResponse(broadcastIntent, "Invalid product id [productId="
                        + productId + "]");
            }

        }
    }

    /**
     * Reuses the key stored for this user and product when present; otherwise asks LicenceKeyUtil
     * to create one, turning a null result or any of the three caught exceptions into a failure
     * broadcast.
     */
    @WorkerThread
    public void retrieveLicenceKey(Intent broadcastIntent, AuthCredentials authCredentials, Product product){
        //Check if the product's licence key has already been loaded
        LicenceKey licenceKey = LicenceKeyUtil.loadLicenceKeyByProductIdAndUserId(getApplicationContext(),
                authCredentials.getUserId(), product.getProductId());

        //Licence key was not found
        if (licenceKey == null) {

            //Request key
            try {
                //Load the related licence key
                licenceKey = LicenceKeyUtil.createLicenceKey(getApplicationContext(), product, authCredentials);

                //Licence key not loaded
                if (licenceKey == null)
                    broadcastFailedResponse(broadcastIntent, "LicenceKey returned null");

            } catch (LicenceKeyRequestException e) {
                //Set the extra details so that the product detail activity can handle
                //other scenarios properly.
                broadcastIntent.putExtra(EXTRA_ERROR_TYPE, e.getStatus().toString());
                // The error type extra is put before this call because the intent is broadcast
                // immediately as it stands.
                broadcastFailedResponse(
                        broadcastIntent,
                        LicenceKeyUtil.getErrorLiteralByStatus(getApplicationContext(), e.getStatus()),
                        e
                );
            } catch (InterruptedException e) {
                //The operation was interrupted
                broadcastFailedResponse(broadcastIntent, "Request interrupted", e);

            } catch (ExecutionException e) {
                //The request failed while executing
                broadcastFailedResponse(broadcastIntent, "Error executing request", e);
            }
        } else {
            //Check if the licence key has expired
            if (licenceKey.getExpires().before(new Date())) {
                // A key counts as expired only when its expiry lies strictly before the current
                // time; an expiry equal to the current instant still counts as valid.
                Log.v(TAG, "Expires: " + licenceKey.getExpires().toString());
                // Expiry is reported with the LICENSE_PERIOD_EXPIRED type and a localized message,
                // so receivers can tell it apart from request errors.
                broadcastIntent.putExtra(EXTRA_ERROR_TYPE,
                        LicenceKeyUtil.LICENCE_REQUEST_STATUS.LICENSE_PERIOD_EXPIRED.toString());
                broadcastFailedResponse(broadcastIntent, getString(R.string.drm_licence_expired));
            } else {
                broadcastSuccessResponse(broadcastIntent);
            }
        }
    }


    public void broadcastSuccessResponse(Intent intent) {
        Log.v(TAG, "License key request success");
        intent.setAction(LICENCE_KEY_REQUEST_SUCCESS);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Logs the message as an error, stores it in EXTRA_ERROR_MESSAGE and sends the intent locally
     * with the failed action; the overload below does the same but also logs the throwable.
     */
    public void broadcastFailedResponse(Intent intent, String message) {
        Log.e(TAG, message);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.setAction(LICENCE_KEY_REQUEST_FAILED);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public void broadcastFailedResponse(Intent intent, String message, Throwable e) {
        Log.e(TAG, message, e);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.setAction(LICENCE_KEY_REQUEST_FAILED);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Loads a product by its product id.
     *
     * @param productId the id of the product to load
     * @return null if not found
     */
    protected Product loadProductById(int productId) {
        Product product = null;
        // No projection, selection or sort order is passed, so the product URI alone picks the
        // row, and only the first row is converted.
        Cursor cursor = getContentResolver().query(
                LannelorContract.Products.buildLibraryProductUri(productId),
                null,
                null,
                null,
                null
        );

        //if a row was found
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            product = LannelorContract.Products.toProduct(cursor);
        }

        cursor.close();

        return product;
    }

}
