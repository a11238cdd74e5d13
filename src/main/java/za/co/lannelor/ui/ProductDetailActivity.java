/*
 * Opens on a product content URI, queries it in onCreate on the main thread, and sets the screen
 * title to the product's label when the query returns a row.
 */
package za.co.lannelor.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;

/**
 * Shows the product whose URI it is opened with: the intent data, or else the "_uri" extra.
 */
public class ProductDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        if (uri == null) {
            uri = getIntent().getParcelableExtra("_uri");
        }

        // A null projection returns every column, and toProduct needs them; the URI must resolve
        // to rows that carry the products columns.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        // An empty result skips toProduct and leaves the title unchanged; when there are several
        // rows, only the first is used.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            Product product = LannelorContract.Products.toProduct(cursor);
            setTitle(product.getLabel());
        }
        cursor.close();
    }
}
