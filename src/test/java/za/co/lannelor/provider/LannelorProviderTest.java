/*
 * Robolectric tests of the content provider behind AUTHORITY, driven only through the
 * ContentResolver. They cover insert, item lookup, update and delete on every table, the MIME type
 * of each URI pattern, an all-or-nothing batch, the joined product views filtered by the signed-in
 * user, caller selections combined with a URI's own conditions, and silent changes for sync
 * adapters. One test runs a SelectionBuilder on an in-memory database to pin the order of bound
 * arguments.
 */
package za.co.lannelor.provider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static za.co.lannelor.TestSupport.*;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import za.co.lannelor.util.SelectionBuilder;

@RunWith(RobolectricTestRunner.class)
public class LannelorProviderTest {
    private static final String AUTHORITY = "com.lannelor.appstore.lannelor.provider";

    private static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    private static int count(Uri uri) {
        try (Cursor cursor = resolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Two rows in; the returned URI addresses the first; update and delete touch one row only. */
    private static void assertStores(String path, String column, Object... firstThenSecond) {
        Uri collection = uri(path);
        int before = count(collection);
        int half = firstThenSecond.length / 2;
        Uri first = insert(collection, Arrays.copyOfRange(firstThenSecond, 0, half));
        Uri second = insert(collection, Arrays.copyOfRange(firstThenSecond, half, firstThenSecond.length));
        assertEquals(path, before + 2, count(collection));
        assertEquals(path, 1, count(first));

        ContentValues change = new ContentValues();
        change.put(column, "99");
        // The change goes through the first row's item URI, and exactly one row may then carry
        // "99", so an item update must not spill onto other rows.
        assertEquals(path, 1, resolver().update(first, change, null, null));
        assertEquals(path, 1, rows(collection, column + " = ?", new String[]{"99"}, column).size());

        assertEquals(path, 1, resolver().delete(second, null, null));
        assertEquals(path, 0, count(second));
        assertEquals(path, before + 1, count(collection));
    }

    @Test
    public void storesEveryKindOfRow() {
        assertStores("product", "label", "product_id", 1, "label", "A", "product_id", 2, "label", "B");
        assertStores("product/userlibrary", "LABEL", "PRODUCT_ID", 1, "USER_ID", 5, "STATUS", "COMPLETE",
                "PRODUCT_ID", 2, "USER_ID", 5, "STATUS", "COMPLETE");
        assertStores("entitlements", "PRODUCT_NAME", "PRODUCT_NAME", "a", "USER_ID", 5, "PRODUCT_NAME", "b", "USER_ID", 5);
        // For user the only column given is _id, so the update rewrites the first row's id itself
        // to 99.
        assertStores("user", "_id", "_id", 7, "_id", 8);
        assertStores("licencekey", "PRODUCT_ID", "PRODUCT_ID", 1, "USER_ID", 5, "PRODUCT_ID", 2, "USER_ID", 5);
        assertStores("checksums", "CHECKSUM", "USER_ID", 5, "CHECKSUM", "c5", "USER_ID", 6, "CHECKSUM", "c6");
        assertStores("googleproduct", "PRICE_TEXT", "PRODUCT_NAME", "a", "PRICE_TEXT", "R1", "PRODUCT_NAME", "b", "PRICE_TEXT", "R2");
    }

    @Test
    public void getTypeAnswersEveryKnownUri() {
        for (String path : new String[]{"product", "product/1", "product/library", "product/entitled", "product/reading",
                "product/1/library", "product/1/entitled", "product/userlibrary", "product/1/userlibrary", "entitlements",
                "entitlements/1", "checksums", "checksums/1", "user", "user/1", "licencekey", "licencekey/1",
                "googleproduct", "googleproduct/1"}) {
            String type = resolver().getType(uri(path));
            // Any path with a numeric segment must give an item type, e.g. "product/1/library",
            // while "product/library" gives a directory type.
            assertTrue(path + " " + type, type.startsWith(path.matches(".*/\\d+.*") ? "vnd.android.cursor.item/"
                    : "vnd.android.cursor.dir/"));
        }
        // An unmatched path throws rather than returning null.
        assertThrows(UnsupportedOperationException.class, () -> resolver().getType(uri("unknown")));
    }

    @Test
    public void failingBatchStoresNothing() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Both inserts use product_id 10, so the second must fail. Because the count then stays 0,
        // the first insert has to be rolled back with it.
        for (int i = 0; i < 2; i++) {
            operations.add(ContentProviderOperation.newInsert(uri("product")).withValue("product_id", 10).build());
        }

        assertThrows(Exception.class, () -> resolver().applyBatch(AUTHORITY, operations));

        assertEquals(0, count(uri("product")));
    }

    @Test
    public void productViewsShowTheSignedInUsersRows() {
        signIn(5);
        insertProduct(1, "complete", null, "EPUB");
        insertProduct(2, "entitled", null, "PDF");
        insertProduct(3, "priced", null, "APP");
        insert(uri("product/userlibrary"), "PRODUCT_ID", 1, "USER_ID", 5, "STATUS", "COMPLETE");
        insert(uri("entitlements"), "PRODUCT_NAME", "entitled", "USER_ID", 5);
        insert(uri("googleproduct"), "PRODUCT_NAME", "priced", "PRICE_TEXT", "R10");
        // User 6's rows, which user 5 never sees
        insert(uri("product/userlibrary"), "PRODUCT_ID", 2, "USER_ID", 6, "STATUS", "COMPLETE");
        insert(uri("product/userlibrary"), "PRODUCT_ID", 3, "USER_ID", 6, "STATUS", "PROCESSING");
        insert(uri("entitlements"), "PRODUCT_NAME", "complete", "USER_ID", 6);
        insert(uri("entitlements"), "PRODUCT_NAME", "priced", "USER_ID", 6);
        String[] columns = {"product_id", "STATUS", "ENTITLED", "PRICE_TEXT"};

        // Traced for user 5: product 1 has a COMPLETE library row, so STATUS=COMPLETE; product 2
        // matches an entitlement by name, so ENTITLED=1 with STATUS defaulting to AVAILABLE;
        // product 3 matches a Google price by name, so PRICE_TEXT=R10. User 6's rows change none
        // of this, e.g. product 2 stays AVAILABLE despite user 6's COMPLETE row.
        assertEquals(Arrays.asList(
                "product_id=1 STATUS=COMPLETE ENTITLED=0 PRICE_TEXT=null",
                "product_id=2 STATUS=AVAILABLE ENTITLED=1 PRICE_TEXT=null",
                "product_id=3 STATUS=AVAILABLE ENTITLED=0 PRICE_TEXT=R10"), rows(uri("product/library"), null, null, columns));
        assertEquals(Collections.singletonList("product_id=2 STATUS=AVAILABLE ENTITLED=1 PRICE_TEXT=null"),
                rows(uri("product/entitled"), null, null, columns));
        assertEquals(Collections.singletonList("product_id=1 STATUS=COMPLETE ENTITLED=0 PRICE_TEXT=null"),
                rows(uri("product/reading"), null, null, columns));
        assertEquals(Collections.singletonList("product_id=3 STATUS=AVAILABLE ENTITLED=0 PRICE_TEXT=R10"),
                rows(uri("product/3/library"), null, null, columns));
        assertEquals(Collections.singletonList("product_id=2 STATUS=AVAILABLE ENTITLED=1 PRICE_TEXT=null"),
                rows(uri("product/2/entitled"), null, null, columns));
        // Product 1's only entitlement belongs to user 6, so user 5's item view is empty.
        assertEquals(0, count(uri("product/1/entitled")));
    }

    @Test
    public void tableArgumentsBindBeforeWhereArguments() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The table is a subquery with its own placeholder, and where(null) adds nothing. The
        // statement filters on x || ? = 'ab', and only binding "a" before "b" makes "ab" and
        // returns one row; the reverse order would give "ba" and no rows.
        SelectionBuilder builder = new SelectionBuilder()
                .table("(SELECT ? AS x)", "a")
                .where(null)
                .where("x || ? = 'ab'", "b");

        try (Cursor cursor = builder.query(db, null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void callerSelectionNarrowsTheUriConditions() {
        insertProduct(1, "one", null, "EPUB");
        insertProduct(2, "two", null, "EPUB");
        // No one is signed in, so this row belongs to user 0, the signed-out user.
        insert(uri("product/userlibrary"), "PRODUCT_ID", 1, "USER_ID", 0, "STATUS", "COMPLETE");

        // The caller's label condition is ANDed with the id taken from the URI, so "Label 2" finds
        // nothing at product/1.
        assertEquals(1, rows(uri("product/1"), "label = ?", new String[]{"Label 1"}, "label").size());
        assertEquals(0, rows(uri("product/1"), "label = ?", new String[]{"Label 2"}, "label").size());
        // The reading view's "STATUS = ? OR STATUS = ?" must not swallow the caller's condition
        assertEquals(0, rows(uri("product/reading"), "products.product_id = ?", new String[]{"2"}, "label").size());
    }

    @Test
    public void syncAdapterChangesNotifyNobody() {
        List<?> notified = shadowOf(resolver()).getNotifiedUris();
        int before = notified.size();

        // The caller_is_syncadapter=true query parameter must leave the notified list unchanged,
        // while a plain insert adds exactly one entry.
        insert(uri("user?caller_is_syncadapter=true"), "_id", 1);
        assertEquals(before, notified.size());

        insert(uri("user"), "_id", 2);
        assertEquals(before + 1, notified.size());
    }
}
