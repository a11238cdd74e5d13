/*
 * Builds every content URI the provider serves from one authority and a first path word, and reads
 * ids back out of those URIs by path position. The nested classes group URIs per table, and three
 * of them also map cursor rows to beans and beans to ContentValues, using the column names
 * LannelorDatabase creates. Callers build a URI here, pass it to the ContentResolver, and turn the
 * returned cursor or insert URI back into a bean or an id through the same class. Every id getter
 * reads path segment 1, so each works only on URIs whose second segment is the id.
 */
package za.co.lannelor.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.Date;

import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.Product;

/**
 * The URIs of {@link LannelorProvider} and the mapping between its rows and the domain beans.
 */
public class LannelorContract {

    /**
     * Must equal the authority the provider is registered under, or the ContentResolver finds no
     * provider for any of these URIs.
     */
    public static final String CONTENT_AUTHORITY = "com.lannelor.appstore.lannelor.provider";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Each PATH_ constant is a path segment after the authority; library and userlibrary are
     * appended under the product path instead of starting their own root.
     */
    private static final String PATH_PRODUCT = "product";
    private static final String PATH_LIBRARY = "library";
    private static final String PATH_USER_LIBRARY = "userlibrary";
    private static final String PATH_ENTITLEMENTS = "entitlements";
    private static final String PATH_CHECKSUMS = "checksums";
    private static final String PATH_USER = "user";
    private static final String PATH_LICENCE_KEY = "licencekey";
    private static final String PATH_GOOGLE_PRODUCT = "googleproduct";

    /**
     * Changes made through a URI with caller_is_syncadapter=true notify no observers.
     */
    public static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
        // TextUtils.equals is null-safe, so a URI without the parameter yields false, and any
        // value other than the exact lowercase "true" also yields false.
        return TextUtils.equals("true", uri.getQueryParameter("caller_is_syncadapter"));
    }

    public static class Products {
        public static Uri buildProductsUri() {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_PRODUCT).build();
        }

        /**
         * Gives product/N, for example product/42 for product 42.
         */
        public static Uri buildProductUri(int productId) {
            return buildProductsUri().buildUpon().appendPath(String.valueOf(productId)).build();
        }

        /** product/library: every product joined with the signed-in user's library. */
        public static Uri buildLibraryProductsUri() {
            return buildProductsUri().buildUpon().appendPath(PATH_LIBRARY).build();
        }

        /** product/N/library: one product joined with the signed-in user's library. */
        public static Uri buildLibraryProductUri(int productId) {
            return buildProductUri(productId).buildUpon().appendPath(PATH_LIBRARY).build();
        }

        /**
         * Segment 0 is "product" and segment 1 the id, so product/42 and product/42/library both
         * give "42".
         */
        public static String getProductId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Reads the same segment 1 as getProductId, so it accepts the same URIs.
         */
        public static String getLibraryProductId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static String getEntitledProductId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Needs a cursor positioned on a row that has the product_id, product_name, label,
         * document_type and download_url columns; getColumnIndexOrThrow throws
         * IllegalArgumentException if any of them is missing from the projection.
         */
        public static Product toProduct(Cursor cursor) {
            Product product = new Product();
            product.setProductId(cursor.getInt(cursor.getColumnIndexOrThrow("product_id")));
            product.setName(cursor.getString(cursor.getColumnIndexOrThrow("product_name")));
            product.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("label")));
            String documentType = cursor.getString(cursor.getColumnIndexOrThrow("document_type"));
            if (documentType != null) {
                // valueOf throws IllegalArgumentException for text that names no DOCUMENT_TYPE
                // constant.
                product.setDocumentType(Product.DOCUMENT_TYPE.valueOf(documentType));
            }
            product.setDownloadUrl(cursor.getString(cursor.getColumnIndexOrThrow("download_url")));
            return product;
        }
    }

    public static class UserLibrary {
        public static Uri buildUserLibraryItemsUri() {
            // Gives product/userlibrary, the collection URI that DownloadUtils inserts new library
            // rows into.
            return Products.buildProductsUri().buildUpon().appendPath(PATH_USER_LIBRARY).build();
        }

        /** product/N/userlibrary, where N is the library row id. */
        public static Uri buildUserLibraryItemUri(long id) {
            return Products.buildProductsUri().buildUpon().appendPath(String.valueOf(id))
                    .appendPath(PATH_USER_LIBRARY).build();
        }

        public static String getUserLibraryItemId(Uri uri) {
            // In product/N/userlibrary segment 1 is the row id; DownloadUtils also applies this to
            // the URI an insert returns, so that URI must carry the new id in the same place.
            return uri.getPathSegments().get(1);
        }

        /**
         * Reads the user_library columns as LannelorDatabase creates them; every listed column
         * must be in the cursor, and STATUS must hold a constant name, because valueOf throws on
         * null or unknown text.
         */
        public static LibraryItem toLibraryItem(Cursor cursor) {
            LibraryItem libraryItem = new LibraryItem();
            libraryItem.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            libraryItem.setProductId(cursor.getInt(cursor.getColumnIndexOrThrow("PRODUCT_ID")));
            libraryItem.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow("USER_ID")));
            libraryItem.setDownloadId(cursor.getLong(cursor.getColumnIndexOrThrow("DOWNLOAD_ID")));
            libraryItem.setStatus(LibraryItem.STATUS.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("STATUS"))));
            libraryItem.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("LABEL")));
            String filePath = cursor.getString(cursor.getColumnIndexOrThrow("FILE_PATH"));
            if (filePath != null) {
                libraryItem.setFile(new File(filePath));
            }
            // SQLite has no boolean type, so ENCRYPTED holds 0 or 1, and any non-zero value reads
            // as true.
            libraryItem.setEncrypted(cursor.getInt(cursor.getColumnIndexOrThrow("ENCRYPTED")) != 0);
            libraryItem.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow("PACKAGE_NAME")));
            libraryItem.setPackageVersionCode(cursor.getInt(cursor.getColumnIndexOrThrow("PACKAGE_VERSION_CODE")));
            libraryItem.setPackageVersionName(cursor.getString(cursor.getColumnIndexOrThrow("PACKAGE_VERSION_NAME")));
            libraryItem.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow("_updated")));
            return libraryItem;
        }

        /**
         * Leaves out _id so that AUTOINCREMENT assigns it on insert; status must be non-null
         * because its toString is called.
         */
        public static ContentValues toValues(LibraryItem libraryItem) {
            ContentValues values = new ContentValues();
            values.put("PRODUCT_ID", libraryItem.getProductId());
            values.put("USER_ID", libraryItem.getUserId());
            values.put("STATUS", libraryItem.getStatus().toString());
            values.put("DOWNLOAD_ID", libraryItem.getDownloadId());
            values.put("LABEL", libraryItem.getLabel());
            // A missing file is written as SQL NULL, which toLibraryItem reads back as a null
            // file.
            values.put("FILE_PATH", libraryItem.getFile() == null ? null : libraryItem.getFile().getAbsolutePath());
            values.put("ENCRYPTED", libraryItem.isEncrypted() ? 1 : 0);
            values.put("PACKAGE_NAME", libraryItem.getPackageName());
            values.put("PACKAGE_VERSION_CODE", libraryItem.getPackageVersionCode());
            values.put("PACKAGE_VERSION_NAME", libraryItem.getPackageVersionName());
            values.put("_updated", libraryItem.getUpdated());
            return values;
        }
    }

    public static class Entitlements {
        public static Uri buildEntitlementsUri() {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_ENTITLEMENTS).build();
        }

        /**
         * Gives entitlements/N, where N is the row _id.
         */
        public static Uri buildEntitlementUri(long id) {
            return buildEntitlementsUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        public static String getEntitlementId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * DATE_CREATED is read as epoch milliseconds into a Date.
         */
        public static Entitlement toEntitlement(Cursor cursor) {
            Entitlement entitlement = new Entitlement();
            entitlement.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            entitlement.setProductName(cursor.getString(cursor.getColumnIndexOrThrow("PRODUCT_NAME")));
            entitlement.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow("USER_ID")));
            entitlement.setDateCreated(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("DATE_CREATED"))));
            return entitlement;
        }

        /**
         * _id is left out so the database assigns it; dateCreated must be set, because getTime is
         * called on it.
         */
        public static ContentValues toValues(Entitlement entitlement) {
            ContentValues values = new ContentValues();
            values.put("PRODUCT_NAME", entitlement.getProductName());
            values.put("USER_ID", entitlement.getUserId());
            values.put("DATE_CREATED", entitlement.getDateCreated().getTime());
            return values;
        }
    }

    public static class ApplicationCheckSums {
        public static Uri buildChecksumsUri() {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_CHECKSUMS).build();
        }

        /** Checksum rows are addressed by their USER_ID. */
        public static Uri buildChecksumUri(int userId) {
            // Gives checksums/N for user N, for example checksums/7; LicenceKeyUtil queries this
            // URI and inserts into the collection URI.
            return buildChecksumsUri().buildUpon().appendPath(String.valueOf(userId)).build();
        }

        public static String getUserId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class Users {
        public static Uri buildUserUri(long id) {
            // Gives user/N; this class offers only single-row user URIs, with no collection URI.
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER).appendPath(String.valueOf(id)).build();
        }

        public static String getUserId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class LicenceKeys {
        public static Uri buildLicenceKeysUri() {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_LICENCE_KEY).build();
        }

        /**
         * Gives licencekey/N, where N is the license_keys _id.
         */
        public static Uri buildLicenceKeysItemUri(long id) {
            return buildLicenceKeysUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * LicenceKeyUtil parses this as a long from the URI an insert returns, so that URI must
         * carry the new id as segment 1.
         */
        public static String getLicenceKeyId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class GoogleProducts {
        public static Uri buildGoogleProductsUri() {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_GOOGLE_PRODUCT).build();
        }

        /**
         * Gives googleproduct/N for google_products row N.
         */
        public static Uri buildGoogleProductsItemUri(long id) {
            return buildGoogleProductsUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        public static String getGoogleProductId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }
}
