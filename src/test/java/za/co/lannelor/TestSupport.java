/*
 * Static helpers the Robolectric tests share. They reach the running LannelorApplication and its
 * content resolver, sign a user in through startUserSession, write and read provider rows as plain
 * strings, zip entry names into bytes, and capture local broadcasts. A broadcast reaches a list
 * from localBroadcasts only once idle runs the main looper, so tests call idle after anything that
 * sends one.
 */
package za.co.lannelor;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.provider.LannelorContract.Products;

/** What the tests share: the app, a signed-in user, stored products and local broadcasts. */
public final class TestSupport {
    public static LannelorApplication app() {
        return (LannelorApplication) RuntimeEnvironment.getApplication();
    }

    public static ContentResolver resolver() {
        return app().getContentResolver();
    }

    public static void signIn(int userId) {
        AuthCredentials credentials = new AuthCredentials();
        credentials.setUserId(userId);
        // The token is derived from the id, so tests can expect "token7" for user 7.
        credentials.setAuthToken("token" + userId);
        credentials.setAuthenticated(true);
        app().startUserSession(credentials);
    }

    public static void insertProduct(int productId, String name, String iapId, String documentType) {
        // The label "Label <id>" and the URL under the .invalid domain, which never resolves, are
        // what other tests match on, e.g. "Label 2" as an activity title.
        insert(Products.buildProductsUri(), "product_id", productId, "product_name", name, "label", "Label " + productId,
                "iap_id", iapId, "document_type", documentType, "download_url", "http://downloads.invalid/" + name);
    }

    /**
     * columnsAndValues alternates column name and value, and an odd count throws at i + 1. Each
     * non-null value is stored as its String form (5 becomes "5"), and a null value is stored as
     * null.
     */
    public static Uri insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], columnsAndValues[i + 1] == null ? null : String.valueOf(columnsAndValues[i + 1]));
        }
        return resolver().insert(uri, values);
    }

    /** The rows as "column=value" lists of the given columns. */
    public static List<String> rows(Uri uri, String selection, String[] args, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = resolver().query(uri, null, selection, args, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (String column : columns) {
                    // Columns are joined by single spaces, e.g. "product_id=1 STATUS=COMPLETE",
                    // and a null cell prints as "null". A column missing from the cursor throws.
                    row.append(row.length() > 0 ? " " : "").append(column).append('=')
                            .append(cursor.getString(cursor.getColumnIndexOrThrow(column)));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Collects the local broadcasts of these actions, delivered when the main looper idles. */
    public static List<Intent> localBroadcasts(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver stays registered, so the returned list keeps filling for the rest of the
        // test whenever the looper idles.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** A zip file, such as an EPUB, holding these (empty) entries. */
    public static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray writes the zip's central directory, and without it
        // the bytes would not read back as a zip.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                // Each entry is opened and closed at once, so it holds no data.
                zip.putNextEntry(new ZipEntry(entry));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
