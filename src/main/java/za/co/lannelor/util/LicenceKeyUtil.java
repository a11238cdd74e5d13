/*
 * Obtains per-user licence keys for products. A key is first looked up in the license_keys table;
 * createLicenceKey asks the licence server for a new one, sending the user's id, token and
 * installation checksum, and stores any key it gets. The checksum comes from
 * getApplicationChecksum, which computes and stores it on first use, so a user's first licence
 * request also creates that user's checksum row. Refusals travel as LicenceKeyRequestException,
 * whose status getErrorLiteralByStatus turns into a user-facing string.
 */
package za.co.lannelor.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;

/**
 * Loads stored licence keys and asks the licence server for new ones.
 */
public class LicenceKeyUtil {

    private static final String TAG = LogUtils.makeLogTag(LicenceKeyUtil.class);

    public static enum LICENCE_REQUEST_STATUS {
        REQUEST_DENIED,
        LICENSE_PERIOD_EXPIRED
    }

    @NonNull
    public static String getErrorLiteralByStatus(Context context, LICENCE_REQUEST_STATUS status) {
        // Only LICENSE_PERIOD_EXPIRED has its own text; REQUEST_DENIED and any constant added
        // later fall through to the denied string.
        switch (status) {
            case LICENSE_PERIOD_EXPIRED:
                return context.getString(R.string.drm_licence_expired);
            default:
                return context.getString(R.string.drm_licence_denied);
        }
    }

    /**
     * @return the stored key of this user for this product, or null
     */
    @Nullable
    public static LicenceKey loadLicenceKeyByProductIdAndUserId(Context context, int userId, int productId) {
        LicenceKey licenceKey = null;
        // The selection arguments bind both ids as strings, so no id is pasted into the SQL text.
        Cursor cursor = context.getContentResolver().query(LannelorContract.LicenceKeys.buildLicenceKeysUri(), null,
                "PRODUCT_ID = ? AND USER_ID = ?", new String[]{String.valueOf(productId), String.valueOf(userId)}, null);

        // When several rows match, only the first one returned is used; when none match, the
        // method returns null.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            licenceKey = new LicenceKey();
            licenceKey.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            licenceKey.setProductId(productId);
            licenceKey.setUserId(userId);
            licenceKey.setKey(cursor.getString(cursor.getColumnIndexOrThrow("LICENCE_KEY")));
            // EXPIRES holds epoch milliseconds.
            licenceKey.setExpires(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("EXPIRES"))));
        }
        cursor.close();

        return licenceKey;
    }

    /**
     * The stored checksum of this user, else a new one, stored: the SHA-256 hex of the
     * installation UUID and the user id.
     */
    @NonNull
    public static ApplicationChecksum getApplicationChecksum(Context context, int userId) {
        ApplicationChecksum applicationChecksum = new ApplicationChecksum();
        applicationChecksum.setUserId(userId);

        Cursor cursor = context.getContentResolver().query(LannelorContract.ApplicationCheckSums.buildChecksumUri(userId),
                null, null, null, null);
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            applicationChecksum.setChecksum(cursor.getString(cursor.getColumnIndexOrThrow("CHECKSUM")));
        }
        cursor.close();

        // A missing row leaves the checksum null, and that is the only case in which one is
        // generated and inserted; later calls find the row and reuse it, so the value stays fixed
        // per installation and user.
        if (applicationChecksum.getChecksum() == null) {
            // The UUID text and the user id are joined with no separator, so the digits of the
            // user id directly follow the UUID string.
            applicationChecksum.setChecksum(sha256(LannelorApplication.instance().getApplicationInstallationUUID() + userId));
            ContentValues values = new ContentValues();
            values.put("USER_ID", userId);
            values.put("CHECKSUM", applicationChecksum.getChecksum());
            // Inserted through the collection URI; USER_ID is unique in that table, so at most one
            // row per user can exist.
            context.getContentResolver().insert(LannelorContract.ApplicationCheckSums.buildChecksumsUri(), values);
        }

        return applicationChecksum;
    }

    private static String sha256(String text) {
        try {
            // The digest is 32 bytes. BigInteger with signum 1 treats them as unsigned, and %064x
            // pads with leading zeros, so a digest that starts with a zero byte still yields 64
            // hex characters instead of 62.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as an unchecked exception so that callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks the licence server for this user's key to the product, in one request run through a
     * Future. A key that it gives is stored and returned; a refusal throws.
     *
     * @return null when the server answers neither with a key nor with a refusal
     */
    @Nullable
    public static LicenceKey createLicenceKey(final Context context, final Product product, final AuthCredentials authCredentials)
            throws LicenceKeyRequestException, InterruptedException, ExecutionException {
        // The URL and the checksum are both read on the calling thread before the task starts, and
        // the checksum call may insert a row.
        final String url = context.getString(R.string.LICENCE_SERVER_URL);
        final String checksum = getApplicationChecksum(context, authCredentials.getUserId()).getChecksum();

        // A new single-thread executor is made for each call; the network work runs on its thread,
        // but the caller still waits for the whole request in get.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<LicenceKey> request = executor.submit(() -> {
            // Only the token is URL-encoded, because the ids are decimal and the checksum is hex.
            // A null token makes URLEncoder.encode throw inside the task, which surfaces as
            // ExecutionException.
            String body = "product_id=" + product.getProductId()
                    + "&user_id=" + authCredentials.getUserId()
                    + "&auth_token=" + URLEncoder.encode(authCredentials.getAuthToken(), "UTF-8")
                    + "&checksum=" + checksum;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                // setDoOutput must come before getOutputStream, or writing the body fails.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    // Closing the stream before getResponseCode completes the request body.
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int responseCode = connection.getResponseCode();
                Log.v(TAG, "Licence server answered " + responseCode + " [productId=" + product.getProductId() + "]");
                // 403 is the only refusal; throwing it inside the task wraps it in
                // ExecutionException, which is unwrapped below.
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new LicenceKeyRequestException(LICENCE_REQUEST_STATUS.REQUEST_DENIED);
                }
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Any other non-200 status, such as 404 or 500, yields null, and nothing is
                    // stored.
                    return null;
                }
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Copies the body in reads of up to 4096 bytes until end of stream, so an
                    // answer of any length is read whole before parsing.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        response.write(buffer, 0, n);
                    }
                }
                // The answer must be a JSON object with a string "key" and a numeric "expires" in
                // epoch milliseconds; a missing field makes getString or getLong throw, which
                // surfaces as ExecutionException.
                JSONObject json = new JSONObject(response.toString("UTF-8"));
                LicenceKey licenceKey = new LicenceKey();
                licenceKey.setProductId(product.getProductId());
                licenceKey.setUserId(authCredentials.getUserId());
                licenceKey.setKey(json.getString("key"));
                licenceKey.setExpires(new Date(json.getLong("expires")));
                return licenceKey;
            } finally {
                // Runs on every path, including the 403 throw and the null return.
                connection.disconnect();
            }
        });

        LicenceKey licenceKey;
        try {
            // Blocks until the task ends; an interrupt while waiting propagates as
            // InterruptedException.
            licenceKey = request.get();
        } catch (ExecutionException e) {
            // Future.get wraps anything the task threw; a refusal is unwrapped so callers can
            // catch LicenceKeyRequestException directly, while I/O and JSON failures stay wrapped.
            if (e.getCause() instanceof LicenceKeyRequestException) {
                throw (LicenceKeyRequestException) e.getCause();
            }
            throw e;
        } finally {
            // shutdown lets the executor's thread end once the task finishes, on success and on
            // every failure path; it does not cancel a request that is still running.
            executor.shutdown();
        }

        if (licenceKey != null) {
            ContentValues values = new ContentValues();
            values.put("PRODUCT_ID", licenceKey.getProductId());
            values.put("USER_ID", licenceKey.getUserId());
            values.put("LICENCE_KEY", licenceKey.getKey());
            values.put("EXPIRES", licenceKey.getExpires().getTime());
            // Every successful request inserts a new row, without replacing an earlier key for the
            // same user and product.
            Uri uri = context.getContentResolver().insert(LannelorContract.LicenceKeys.buildLicenceKeysUri(), values);
            // The id is parsed from segment 1 of the returned URI, which must have the shape
            // licencekey/N.
            licenceKey.setId(Long.parseLong(LannelorContract.LicenceKeys.getLicenceKeyId(uri)));
        }

        return licenceKey;
    }
}
