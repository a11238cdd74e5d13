/*
 * Exposes the app's SQLite tables through content URIs. A static UriMatcher turns each URI into a
 * code, and buildSimpleSelection turns that code into a SelectionBuilder naming a table or join
 * plus any row filter. query, update and delete start from that builder and add the caller's
 * selection, while insert writes directly to the table for a collection URI. Product views join
 * the signed-in user's library rows, entitlements and Google prices. Writes notify observers
 * unless the URI carries the sync-adapter flag, and applyBatch runs a list of operations in one
 * transaction.
 */
package za.co.lannelor.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.LogUtils;
import za.co.lannelor.util.SelectionBuilder;

public class LannelorProvider extends ContentProvider {

    private static final String TAG = LogUtils.makeLogTag(LannelorProvider.class);
    /**
     * Built once when the class loads and shared by every method that routes a URI.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    private LannelorDatabase databaseHelper;

    // Helper constants for content provider query types.
    private static final int PRODUCTS = 100;
    /**
     * Codes are grouped by resource: 1xx products, 2xx checksums, 3xx entitlements, 4xx user
     * library, 5xx users, 6xx licence keys and 7xx Google products. They only need to be distinct,
     * because the switches below compare them directly.
     */
    private static final int PRODUCTS_JOIN_LIBRARY = 104;
    private static final int PRODUCTS_JOIN_READING = 106;
    private static final int PRODUCTS_JOIN_ENTITLEMENTS = 107;
    private static final int USER_LIBRARY = 400;
    private static final int PRODUCTS_ID_JOIN_LIBRARY = 105;
    private static final int PRODUCTS_ID_JOIN_ENTITLEMENTS = 108;
    private static final int USER_LIBRARY_ID = 403;
    private static final int PRODUCTS_ID = 103;
    private static final int GOOGLE_PRODUCTS = 700;
    private static final int GOOGLE_PRODUCTS_ID = 703;
    private static final int CHECKSUMS = 200;
    private static final int CHECKSUMS_ID = 203;
    private static final int ENTITLEMENTS = 300;
    private static final int ENTITLEMENTS_ID = 303;
    private static final int USERS = 500;
    private static final int USERS_ID = 503;
    private static final int LICENCE_KEYS = 600;
    private static final int LICENCE_KEYS_ID = 603;

    /**
     * Build and return a {@link android.content.UriMatcher} that catches all {@link android.net.Uri}
     * variations supported by this {@link android.content.ContentProvider}.
     */
    private static UriMatcher buildUriMatcher() {
        // A root of NO_MATCH makes unregistered paths return UriMatcher.NO_MATCH, which falls to
        // each switch's default case.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = LannelorContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, "product/reading", PRODUCTS_JOIN_READING);
        matcher.addURI(authority, "product/library", PRODUCTS_JOIN_LIBRARY);
        matcher.addURI(authority, "product/entitled", PRODUCTS_JOIN_ENTITLEMENTS);

        matcher.addURI(authority, "product/userlibrary", USER_LIBRARY);

        // The three-segment forms share the wildcard node, so "product/12/library" matches
        // PRODUCTS_ID_JOIN_LIBRARY with "12" in the id position.
        matcher.addURI(authority, "product/*/library", PRODUCTS_ID_JOIN_LIBRARY);
        matcher.addURI(authority, "product/*/entitled", PRODUCTS_ID_JOIN_ENTITLEMENTS);
        matcher.addURI(authority, "product/*/userlibrary", USER_LIBRARY_ID);
        matcher.addURI(authority, "product/*", PRODUCTS_ID);
        matcher.addURI(authority, "product", PRODUCTS);

        matcher.addURI(authority, "googleproduct/*", GOOGLE_PRODUCTS_ID);
        matcher.addURI(authority, "googleproduct", GOOGLE_PRODUCTS);

        matcher.addURI(authority, "checksums/*", CHECKSUMS_ID);
        matcher.addURI(authority, "checksums", CHECKSUMS);

        matcher.addURI(authority, "entitlements/*", ENTITLEMENTS_ID);
        matcher.addURI(authority, "entitlements", ENTITLEMENTS);

        matcher.addURI(authority, "user/*", USERS_ID);
        matcher.addURI(authority, "user", USERS);

        matcher.addURI(authority, "licencekey/*", LICENCE_KEYS_ID);
        matcher.addURI(authority, "licencekey", LICENCE_KEYS);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper here; each operation below asks it for a database when that
        // operation runs.
        databaseHelper = new LannelorDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {

        // Collection URIs map to vnd.android.cursor.dir types and single-row URIs map to
        // vnd.android.cursor.item types. The joined product views reuse the plain product types,
        // and an unmatched URI throws.
        final int match = sUriMatcher.match(uri);
        String contentType;

        switch (match) {
            case PRODUCTS_JOIN_LIBRARY:
            case PRODUCTS_JOIN_ENTITLEMENTS:
            case PRODUCTS_JOIN_READING:
            case PRODUCTS:
                contentType = "vnd.android.cursor.dir/vnd.lannelor.product";
                break;
            case PRODUCTS_ID_JOIN_ENTITLEMENTS:
            case PRODUCTS_ID_JOIN_LIBRARY:
                contentType = "vnd.android.cursor.item/vnd.lannelor.product";
                break;
            case PRODUCTS_ID:
                contentType = "vnd.android.cursor.item/vnd.lannelor.product";
                break;
            case CHECKSUMS:
                contentType = "vnd.android.cursor.dir/vnd.lannelor.applicationchecksums";
                break;
            case CHECKSUMS_ID:
                contentType = "vnd.android.cursor.item/vnd.lannelor.applicationchecksums";
                break;
            case ENTITLEMENTS:
                contentType = "vnd.android.cursor.dir/vnd.lannelor.entitlement";
                break;
            case ENTITLEMENTS_ID:
                contentType = "vnd.android.cursor.item/vnd.lannelor.entitlement";
                break;
            case USER_LIBRARY:
                contentType = "vnd.android.cursor.dir/vnd.lannelor.userlibrary";
                break;
            case USER_LIBRARY_ID:
                contentType = "vnd.android.cursor.item/vnd.lannelor.userlibrary";
                break;
            case USERS:
                contentType = "vnd.android.cursor.dir/vnd.lannelor.user";
                break;
            case USERS_ID:
                contentType = "vnd.android.cursor.item/vnd.lannelor.user";
                break;
            case LICENCE_KEYS:
                contentType = "vnd.android.cursor.dir/vnd.lannelor.licence.key";
                break;
            case LICENCE_KEYS_ID:
                contentType = "vnd.android.cursor.item/vnd.lannelor.licence.key";
                break;
            case GOOGLE_PRODUCTS:
                contentType = "vnd.android.cursor.dir/vnd.lannelor.google.products";
                break;
            case GOOGLE_PRODUCTS_ID:
                contentType = "vnd.android.cursor.item/vnd.lannelor.google.products";
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return contentType;
    }

    /**
     * Build a {@link SelectionBuilder} that selects the table and rows addressed by the
     * incoming {@link android.net.Uri}.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        // Each case returns at once, so the builder holds one table or join and, when the URI
        // names a row, one where clause; query, update and delete append the caller's selection
        // afterwards.
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        String productId;
        String entitlementId;
        String userId;
        String licenceKeyId;
        String userLibraryId;
        String googleProductId;
        int uid;

        switch (match) {
            case PRODUCTS:
                return builder.table("products");
            case PRODUCTS_JOIN_LIBRARY:
                // Joined cases read the current user id at call time, so the results follow
                // whoever is signed in. For user 42, both ON-clause placeholders receive "42".
                // Because the user test sits inside the LEFT JOIN conditions, every product stays
                // in the result, with null library and entitlement columns when that user has no
                // matching row.
                uid = AccountUtils.getAuthCredentials().getUserId();
                return builder
                        .table("products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products.product_id AND user_library.USER_ID = ?)  LEFT JOIN entitlements ON (entitlements.PRODUCT_NAME = products.product_name AND entitlements.USER_ID = ?)  LEFT JOIN google_products ON (products.product_name = google_products.PRODUCT_NAME) ",
                                String.valueOf(uid),
                                String.valueOf(uid));
            case PRODUCTS_JOIN_ENTITLEMENTS:
                // The entitlement join is INNER and the user filter is in the where clause, so
                // only products the user is entitled to remain. The table text has a single
                // placeholder, so only one table argument is passed.
                uid = AccountUtils.getAuthCredentials().getUserId();
                return builder
                        .table("products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products.product_id AND user_library.USER_ID = ?)  INNER JOIN entitlements ON (entitlements.PRODUCT_NAME = products.product_name)  LEFT JOIN google_products ON (products.product_name = google_products.PRODUCT_NAME) ",
                                String.valueOf(uid))
                        .where("entitlements.USER_ID = ? ",
                                String.valueOf(uid));
            case PRODUCTS_JOIN_READING:
                // Keeps products whose library status is COMPLETE or PROCESSING; a product with no
                // library row for this user matches neither value and is dropped.
                uid = AccountUtils.getAuthCredentials().getUserId();
                return builder
                        .table("products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products.product_id AND user_library.USER_ID = ?)  LEFT JOIN entitlements ON (entitlements.PRODUCT_NAME = products.product_name AND entitlements.USER_ID = ?)  LEFT JOIN google_products ON (products.product_name = google_products.PRODUCT_NAME) ",
                                String.valueOf(uid),
                                String.valueOf(uid))
                        .where("STATUS = ? OR STATUS = ?",
                                LibraryItem.STATUS.COMPLETE.toString(),
                                LibraryItem.STATUS.PROCESSING.toString());
            case PRODUCTS_ID_JOIN_LIBRARY:
                uid = AccountUtils.getAuthCredentials().getUserId();
                // The id that the contract helper parses from the URI narrows the full joined view
                // to one product.
                productId = LannelorContract.Products.getLibraryProductId(uri);
                return builder
                        .table("products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products.product_id AND user_library.USER_ID = ?)  LEFT JOIN entitlements ON (entitlements.PRODUCT_NAME = products.product_name AND entitlements.USER_ID = ?)  LEFT JOIN google_products ON (products.product_name = google_products.PRODUCT_NAME) ",
                                String.valueOf(uid),
                                String.valueOf(uid))
                        .where("products.product_id= ? ", productId);
            case PRODUCTS_ID_JOIN_ENTITLEMENTS:
                productId = LannelorContract.Products.getEntitledProductId(uri);
                uid = AccountUtils.getAuthCredentials().getUserId();
                return builder
                        .table("products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products.product_id AND user_library.USER_ID = ?)  INNER JOIN entitlements ON (entitlements.PRODUCT_NAME = products.product_name)  LEFT JOIN google_products ON (products.product_name = google_products.PRODUCT_NAME) ",
                                String.valueOf(uid))
                        .where("entitlements.USER_ID = ? AND products.product_id= ? ",
                                String.valueOf(uid),
                                productId);
            case PRODUCTS_ID:
                productId = LannelorContract.Products.getProductId(uri);
                return builder.table("products")
                        .where("products.product_id= ?", productId);
            case CHECKSUMS:
                return builder.table("application_checksum");
            case CHECKSUMS_ID:
                // Checksum rows are addressed by user id rather than by _id, which matches insert
                // building the checksum URI from USER_ID.
                userId = LannelorContract.ApplicationCheckSums.getUserId(uri);
                return builder
                        .table("application_checksum")
                        .where("USER_ID= ?", userId);
            case ENTITLEMENTS:
                return builder.table("entitlements");
            case ENTITLEMENTS_ID:
                // Single-row cases from here on filter on _id, using the id the contract helper
                // parses from the URI.
                entitlementId = LannelorContract.Entitlements.getEntitlementId(uri);
                return builder
                        .table("entitlements")
                        .where("_id= ?", entitlementId);
            case USER_LIBRARY:
                return builder.table("user_library");
            case USER_LIBRARY_ID:
                userLibraryId = LannelorContract.UserLibrary.getUserLibraryItemId(uri);
                return builder
                        .table("user_library")
                        .where("_id= ?", userLibraryId);
            case USERS:
                return builder.table("users");
            case USERS_ID:
                userId = LannelorContract.Users.getUserId(uri);
                return builder
                        .table("users")
                        .where("_id= ?", userId);
            case LICENCE_KEYS:
                return builder.table("license_keys");
            case LICENCE_KEYS_ID:
                licenceKeyId = LannelorContract.LicenceKeys.getLicenceKeyId(uri);
                return builder
                        .table("license_keys")
                        .where("_id = ?", licenceKeyId);
            case GOOGLE_PRODUCTS:
                return builder.table("google_products");
            case GOOGLE_PRODUCTS_ID:
                googleProductId = LannelorContract.GoogleProducts.getGoogleProductId(uri);
                return builder
                        .table("google_products")
                        .where("_id = ?", googleProductId);
            // Both NO_MATCH and any matched code without a table mapping end here, so query,
            // update and delete throw on such a URI before any SQL runs.
            default:
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
        }
    }

    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        throw new UnsupportedOperationException("Unknown [uri=" + uri + ", match=" + match + "]");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Log.v(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();

        final int match = sUriMatcher.match(uri);
        switch (match) {
            case PRODUCTS_JOIN_LIBRARY:
            case PRODUCTS_JOIN_ENTITLEMENTS:
            case PRODUCTS_JOIN_READING:
            case PRODUCTS_ID_JOIN_ENTITLEMENTS:
            case PRODUCTS_ID_JOIN_LIBRARY:
                // Default projection for the joined product views
                if (projection == null || projection.length <= 0) {
                    // Applied only when the caller passes no columns. IFNULL reports AVAILABLE for
                    // products without a library row, and ENTITLED is 1 when the entitlement join
                    // found a row and 0 otherwise. A projection supplied by the caller bypasses
                    // these aliases.
                    projection = new String[]{
                            "products.*",
                            "IFNULL(user_library.STATUS,'" +
                                    LibraryItem.STATUS.AVAILABLE.toString() + "') AS STATUS",
                            "user_library.DOWNLOAD_ID",
                            "user_library.DOWNLOAD_BYTES",
                            "user_library.DOWNLOAD_TOTAL_BYTES",
                            "CASE WHEN entitlements._id IS NOT NULL THEN 1 ELSE 0 END AS ENTITLED",
                            "google_products.PRICE_VALUE",
                            "google_products.PRICE_TEXT",
                            "google_products.CURRENCY"
                    };
                }
            // The product cases fall through to here on purpose; every other URI keeps whatever
            // projection the caller passed.
            default:
                break;
        }

        // The URI's own filter is applied first and the caller's selection is added to it; an
        // unknown URI throws at this point.
        final SelectionBuilder builder = buildSimpleSelection(uri);
        final Cursor cursor = builder
                .where(selection, selectionArgs)
                .query(db, projection, sortOrder);
        Log.v(TAG, "setNotificationUri=" + uri);
        // Registers the cursor for changes on this URI, so it is told when notifyChange fires for
        // the same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only collection URIs accept inserts, and single-row or joined URIs throw. insertOrThrow
        // raises an SQLException when an insert fails, which skips notifyChange.
        Log.v(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
        final int match = sUriMatcher.match(uri);
        Uri result;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long rowId;
        switch (match) {
            case PRODUCTS:
                db.insertOrThrow("products", null, values);
                notifyChange(uri);
                // The returned product URI is built from the product_id supplied in values, not
                // from the SQLite row id.
                result = LannelorContract.Products.buildProductUri(values.getAsInteger("product_id"));
                break;
            case CHECKSUMS:
                db.insertOrThrow("application_checksum", null, values);
                notifyChange(uri);
                Integer userId = values.getAsInteger("USER_ID");
                // Checksum URIs are keyed by the USER_ID value, which matches the CHECKSUMS_ID
                // lookup in buildSimpleSelection.
                result = LannelorContract.ApplicationCheckSums.buildChecksumUri(userId);
                break;
            case ENTITLEMENTS:
                // The remaining tables return a URI built from the row id that insertOrThrow
                // returns.
                rowId = db.insertOrThrow("entitlements", null, values);
                notifyChange(uri);
                result = LannelorContract.Entitlements.buildEntitlementUri(rowId);
                break;
            case USER_LIBRARY:
                rowId = db.insertOrThrow("user_library", null, values);
                notifyChange(uri);
                result = LannelorContract.UserLibrary.buildUserLibraryItemUri(rowId);
                break;
            case USERS:
                rowId = db.insertOrThrow("users", null, values);
                notifyChange(uri);
                result = LannelorContract.Users.buildUserUri(rowId);
                break;
            case LICENCE_KEYS:
                rowId = db.insertOrThrow("license_keys", null, values);
                notifyChange(uri);
                result = LannelorContract.LicenceKeys.buildLicenceKeysItemUri(rowId);
                break;
            case GOOGLE_PRODUCTS:
                rowId = db.insertOrThrow("google_products", null, values);
                notifyChange(uri);
                result = LannelorContract.GoogleProducts.buildGoogleProductsItemUri(rowId);
                break;
            default:
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.v(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        // Uses the same URI mapping as query, so a row URI limits the update to that row in
        // addition to any caller selection. Observers are notified even when no row changed.
        int ret = builder.where(selection, selectionArgs).update(db, values);
        notifyChange(uri);
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.v(TAG, "delete(uri=" + uri + ")");
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        // Returns the builder's count of deleted rows and, as with update, notifies observers even
        // when that count is zero.
        int ret = builder.where(selection, selectionArgs).delete(db);
        notifyChange(uri);
        return ret;
    }

    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // All operations share one transaction. Each apply call goes back through this provider's
        // insert, update or delete and receives the earlier results, so later operations can use
        // back-references. If any operation throws, setTransactionSuccessful is skipped and
        // endTransaction in the finally block rolls the transaction back.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    private void notifyChange(Uri uri) {
        // URIs that carry the caller-is-sync-adapter parameter skip notification, so those writes
        // do not reach content observers or registered cursors.
        if (!LannelorContract.hasCallerIsSyncAdapterParameter(uri)) {
            Context context = getContext();
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // File access is not offered for any URI, so every call throws.
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
}
