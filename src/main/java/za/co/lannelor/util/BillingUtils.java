/*
 * Turns the stored products into Google Play SKUs by prefixing the app's package name, and strips
 * that prefix from a SKU to get back the iap_id or product_name it was built from.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.provider.LannelorContract;

/**
 * A product's Google SKU is the package name, a dot and the product's iap_id, or its product_name
 * where the iap_id is empty.
 */
public class BillingUtils {

    /**
     * The SKUs of all stored products.
     */
    public static ArrayList<String> getProductGoogleIAPList() {
        Context context = LannelorApplication.instance().getApplicationContext();
        ArrayList<String> skus = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(LannelorContract.Products.buildProductsUri(),
                new String[]{"product_name", "iap_id"}, null, null, null);
        // moveToNext from the start position visits every row and ends at once on an empty table,
        // which returns an empty list.
        while (cursor.moveToNext()) {
            // Indexes follow the projection: 0 is product_name and 1 is iap_id. For package p.q,
            // an empty iap_id and product_name "book", the SKU is p.q.book.
            String fragment = cursor.getString(1);
            if (TextUtils.isEmpty(fragment)) {
                fragment = cursor.getString(0);
            }
            skus.add(context.getPackageName() + "." + fragment);
        }
        cursor.close();

        return skus;
    }

    /**
     * The SKU without the package name prefix; a SKU without that prefix is returned as it is.
     */
    public static String getIdFragmentFromAssetIAP(Context context, String sku) {
        String prefix = context.getPackageName() + ".";
        // With prefix "p.q.", the SKU "p.q.book" gives "book", while "other.book" is returned
        // unchanged.
        return sku.startsWith(prefix) ? sku.substring(prefix.length()) : sku;
    }
}
