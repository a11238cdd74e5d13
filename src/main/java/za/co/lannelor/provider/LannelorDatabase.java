/*
 * Defines the schema behind LannelorProvider as one SQLiteOpenHelper at version 1: onCreate runs
 * once, when the database file does not yet exist, and creates all seven tables in a single pass.
 * The column names here are the literal strings that LannelorContract, LicenceKeyUtil and
 * BillingUtils read and write, so renaming a column means changing those strings too. Because the
 * version stays at 1, a schema edit reaches only fresh installs unless DATABASE_VERSION is raised
 * and onUpgrade migrates the old tables.
 */
package za.co.lannelor.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the local SQLite database behind {@link LannelorProvider}.
 */
public class LannelorDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "lannelor.db";
    /**
     * SQLiteOpenHelper calls onUpgrade when this number is higher than the stored one; lowering it
     * makes opening the database fail unless onDowngrade is overridden.
     */
    private static final int DATABASE_VERSION = 1;

    public LannelorDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // product_id has no AUTOINCREMENT, so rows keep the ids they are inserted with.
        db.execSQL("CREATE TABLE products (product_id INTEGER PRIMARY KEY, product_name TEXT, label TEXT, "
                + "iap_id TEXT, document_type TEXT, download_url TEXT)");
        db.execSQL("CREATE TABLE user_library (_id INTEGER PRIMARY KEY AUTOINCREMENT, PRODUCT_ID INTEGER, "
                + "USER_ID INTEGER, STATUS TEXT, DOWNLOAD_ID INTEGER, DOWNLOAD_BYTES INTEGER, "
                + "DOWNLOAD_TOTAL_BYTES INTEGER, LABEL TEXT, FILE_PATH TEXT, ENCRYPTED INTEGER, "
                + "PACKAGE_NAME TEXT, PACKAGE_VERSION_CODE INTEGER, PACKAGE_VERSION_NAME TEXT, _updated INTEGER)");
        db.execSQL("CREATE TABLE entitlements (_id INTEGER PRIMARY KEY AUTOINCREMENT, PRODUCT_NAME TEXT, "
                + "USER_ID INTEGER, DATE_CREATED INTEGER)");
        // users holds only the id, which is why AccountUtils reads nothing else from it.
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE license_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, PRODUCT_ID INTEGER, "
                + "USER_ID INTEGER, LICENCE_KEY TEXT, EXPIRES INTEGER)");
        // Because USER_ID is UNIQUE, a second insert for the same user fails, so LicenceKeyUtil
        // inserts a checksum only when it found no row.
        db.execSQL("CREATE TABLE application_checksum (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "USER_ID INTEGER UNIQUE, CHECKSUM TEXT)");
        // A second price sync for a product replaces its row, so the joined product views never
        // show the product twice.
        db.execSQL("CREATE TABLE google_products (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "PRODUCT_NAME TEXT UNIQUE ON CONFLICT REPLACE, IAP_ID TEXT, CURRENCY TEXT, PRICE_TEXT TEXT, "
                + "PRICE_VALUE REAL, _updated INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only version, so there is nothing to upgrade from.
    }
}
