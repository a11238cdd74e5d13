/*
 * Sends UserLibraryFileService intents carrying an "action" string and a product_id, and checks
 * what each action leaves behind: the library row of user 5, the DownloadManager request, the file
 * on disk, the captured broadcasts and the notification. Download stores a row and enqueues a
 * request; tests then write the file themselves through downloaded and run process,
 * cancel_download or delete on it. Errors are read from the last broadcast's action and
 * EXTRA_ERROR_MESSAGE.
 */
package za.co.lannelor.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static za.co.lannelor.TestSupport.*;
import static za.co.lannelor.services.UserLibraryFileService.*;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import za.co.lannelor.R;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.provider.LannelorContract.LicenceKeys;
import za.co.lannelor.provider.LannelorContract.Products;
import za.co.lannelor.provider.LannelorContract.UserLibrary;
import za.co.lannelor.stubs.LicenceServerStandIn;
import za.co.lannelor.ui.ProductDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class UserLibraryFileServiceTest {
    private List<Intent> broadcasts;
    private DownloadManager downloadManager;

    @Before
    public void setUp() {
        // Storage must read as mounted for download to succeed; downloadErrors switches it to
        // removed to reach the storage error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn(5);
        insertProduct(1, "app", null, "APP");
        insertProduct(2, "book", null, "EPUB");
        broadcasts = localBroadcasts(DOWNLOADING, PROCESSING, COMPLETE, CANCELLED, DELETED, ERROR);
        downloadManager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static void handle(String action, int productId) {
        Intent intent = new Intent(app(), UserLibraryFileService.class).putExtra("product_id", productId);
        // A null action leaves the extra out, which the service reports as "Require an intent
        // action.".
        if (action != null) {
            intent.putExtra("action", action);
        }
        Robolectric.buildService(UserLibraryFileService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private static LibraryItem libraryItem(int productId) {
        // USER_ID 5 matches signIn(5) in setUp; no row gives null, which tests use to show a row
        // was removed.
        try (Cursor cursor = resolver().query(UserLibrary.buildUserLibraryItemsUri(), null,
                "PRODUCT_ID = ? AND USER_ID = 5", new String[]{String.valueOf(productId)}, null)) {
            return cursor.moveToFirst() ? UserLibrary.toLibraryItem(cursor) : null;
        }
    }

    /** Downloads the product and writes its file, as the DownloadManager would. */
    private static LibraryItem downloaded(int productId, byte[] content) throws IOException {
        handle("download", productId);
        LibraryItem item = libraryItem(productId);
        // Robolectric's DownloadManager only records requests, so the bytes are written to the
        // path the row names.
        Files.write(item.getFile().toPath(), content);
        return item;
    }

    private Intent lastBroadcast() {
        // Throws if nothing was broadcast yet, so call it only after a handle that sends
        // something.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void assertError(String message) {
        assertEquals(ERROR, lastBroadcast().getAction());
        assertEquals(message, lastBroadcast().getStringExtra(EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void downloadEnqueuesTheProductAndStoresItsLibraryRow() {
        handle("download", 1);

        LibraryItem item = libraryItem(1);
        assertEquals(LibraryItem.STATUS.DOWNLOAD_PENDING, item.getStatus());
        assertEquals(DOWNLOADING, lastBroadcast().getAction());
        assertEquals(item.getId(), lastBroadcast().getLongExtra(EXTRA_LIBRARY_ITEM_ID, -1));
        assertEquals("Label 1", lastBroadcast().getStringExtra(EXTRA_LIBRARY_ITEM_LABEL));
        // The request's URI and destination are checked against the stored row, so the
        // DownloadManager writes the very file the row points at, inside the app's external
        // Downloads directory.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager).getRequest(item.getDownloadId()));
        assertEquals(Uri.parse("http://downloads.invalid/app"), request.getUri());
        assertEquals(Uri.fromFile(item.getFile()), request.getDestination());
        assertEquals(app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), item.getFile().getParentFile());

        // A second request while the row exists fails as a duplicate and enqueues nothing, so the
        // request count stays 1.
        handle("restart_download", 1);

        assertError(app().getString(R.string.file_service_error_duplicate));
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
    }

    @Test
    public void downloadErrors() {
        // Storage stays mounted for the first two cases; the storage failure comes last and must
        // leave no row.
        handle(null, 1);
        assertError("Require an intent action.");

        handle("download", 99);
        assertError("Could not find product item");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        handle("download", 1);
        assertError(app().getString(R.string.file_service_error_storage_access));
        assertNull(libraryItem(1));
    }

    @Test
    public void processingAnApkStoresItsPackageAndNotifies() throws IOException {
        // target/resources.ap_ is read relative to the working directory, so the build must have
        // packaged it first; the package name, version code 138 and version name 3.0.1 asserted
        // below come from that archive.
        LibraryItem item = downloaded(1, Files.readAllBytes(Paths.get("target/resources.ap_")));
        // The device's package manager reads the APK with GET_SIGNATURES; on the JVM only a plain read does
        PackageManager packageManager = app().getPackageManager();
        String path = item.getFile().getAbsolutePath();
        shadowOf(packageManager).setPackageArchiveInfo(path, packageManager.getPackageArchiveInfo(path, 0));

        handle("process", 1);

        item = libraryItem(1);
        assertEquals(LibraryItem.STATUS.COMPLETE, item.getStatus());
        assertEquals("com.lannelor.appstore.lannelor", item.getPackageName());
        assertEquals(138, item.getPackageVersionCode());
        assertEquals("3.0.1", item.getPackageVersionName());
        assertFalse(item.isEncrypted());
        assertEquals(Arrays.asList(DOWNLOADING, PROCESSING, COMPLETE), actions(broadcasts));
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(70);
        // The last intent saved in the notification's PendingIntent must open
        // ProductDetailActivity on product 1's library URI.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Intent open = intents[intents.length - 1];
        assertEquals(ProductDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Products.buildLibraryProductUri(1), open.getData());
    }

    @Test
    public void processingAnEncryptedEpubAsksTheLicenceServerAndCompletes() throws IOException {
        downloaded(2, zip("mimetype", "META-INF/encryption.xml"));
        // LicenceServerStandIn listens on the port of LICENCE_SERVER_URL and refuses every
        // request, so processing must still complete and mark the EPUB encrypted while storing no
        // licence key.
        LicenceServerStandIn server = new LicenceServerStandIn(Uri.parse(app().getString(R.string.LICENCE_SERVER_URL)).getPort());
        try {
            handle("process", 2);

            assertEquals(1, server.refusedRequests());
        } finally {
            server.stop();
        }
        assertEquals(COMPLETE, lastBroadcast().getAction());
        assertEquals(LibraryItem.STATUS.COMPLETE, libraryItem(2).getStatus());
        assertTrue(libraryItem(2).isEncrypted());
        assertEquals(0, rows(LicenceKeys.buildLicenceKeysUri(), null, null, "_id").size());
    }

    @Test
    public void processingAMissingFileEndsInErrorWithoutTheRow() {
        // Only download runs, so no file exists when process looks for it.
        handle("download", 1);
        long id = libraryItem(1).getId();

        handle("process", 1);

        assertEquals(ERROR, lastBroadcast().getAction());
        // The error still carries the id of the row, read before processing removed it.
        assertEquals(id, lastBroadcast().getLongExtra(EXTRA_LIBRARY_ITEM_ID, -1));
        assertNull(libraryItem(1));
    }

    @Test
    public void cancelAndDeleteRemoveTheDownloadTheFileAndTheRow() throws IOException {
        // Each pass downloads product 1 anew, which works only because the previous pass removed
        // its row; otherwise the download would fail as a duplicate.
        for (String action : new String[]{"cancel_download", "delete"}) {
            LibraryItem item = downloaded(1, new byte[]{1});

            handle(action, 1);

            assertEquals(action.equals("delete") ? DELETED : CANCELLED, lastBroadcast().getAction());
            assertEquals(item.getId(), lastBroadcast().getLongExtra(EXTRA_LIBRARY_ITEM_ID, -1));
            assertNull(libraryItem(1));
            assertFalse(item.getFile().exists());
            try (Cursor download = downloadManager.query(new DownloadManager.Query().setFilterById(item.getDownloadId()))) {
                assertEquals(0, download.getCount());
            }

            // With the row gone, repeating the action finds nothing and reports not found.
            handle(action, 1);
            assertError(app().getString(R.string.file_service_error_not_found));
        }
    }
}
