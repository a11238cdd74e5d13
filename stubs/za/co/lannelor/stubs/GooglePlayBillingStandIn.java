/*
 * STAND-IN for Google Play's in-app billing service, which cannot be had here. It answers as
 * Google Play would for a user who has paid for nothing: no owned purchases and no listings, until
 * a test's own call adds them (addOwnedSku, addListing). A test binds it in place of Google Play
 * with Robolectric's ShadowApplication.setComponentNameAndServiceForBindServiceForIntent. Only the
 * calls that the BillingProcessor makes here (getPurchases, getSkuDetails) are answered; every
 * other call is refused.
 */
package za.co.lannelor.stubs;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GooglePlayBillingStandIn extends IInAppBillingService.Stub {
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Map<String, String> ownedPurchases = new LinkedHashMap<>();
    private final Map<String, String> listings = new LinkedHashMap<>();

    /** The user now owns this SKU, as after a purchase. */
    public void addOwnedSku(String sku) throws JSONException {
        ownedPurchases.put(sku, new JSONObject()
                .put("productId", sku)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .toString());
    }

    /** Google Play now lists this SKU for sale at this price. */
    public void addListing(String sku, String title, String currency, long priceAmountMicros, String price) throws JSONException {
        listings.put(sku, new JSONObject()
                .put("productId", sku)
                .put("type", ITEM_TYPE_INAPP)
                .put("title", title)
                .put("description", title)
                .put("price", price)
                .put("price_currency_code", currency)
                .put("price_amount_micros", priceAmountMicros)
                .toString());
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (ITEM_TYPE_INAPP.equals(type)) {
            for (String purchase : ownedPurchases.values()) {
                data.add(purchase);
                // Nothing here signs purchases, so every signature is empty.
                signatures.add("");
            }
        }
        // Google Play's getPurchases bundle also carries INAPP_PURCHASE_ITEM_LIST, and an
        // INAPP_CONTINUATION_TOKEN when more purchases remain; this one returns only the response
        // code and the data and signature lists, and ignores continuationToken.
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (String sku : skus) {
            if (ITEM_TYPE_INAPP.equals(type) && listings.containsKey(sku)) {
                details.add(listings.get(sku));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    private static RemoteException refused() {
        return new RemoteException("Not answered by the Google Play billing stand-in");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        throw refused();
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        throw refused();
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
        throw refused();
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) throws RemoteException {
        throw refused();
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) throws RemoteException {
        throw refused();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) throws RemoteException {
        throw refused();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) throws RemoteException {
        throw refused();
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) throws RemoteException {
        throw refused();
    }
}
