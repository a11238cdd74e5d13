/*
 * Robolectric tests of DownloadReceiver as DownloadManager drives it. setUp signs in user 5,
 * starts a download through DownloadUtils so that both a library row and a DownloadManager request
 * exist, and listens for the receiver's local status broadcasts. Each test sets the shadow
 * request's status, sends the system broadcast, idles the looper, and then reads the row's STATUS,
 * the broadcasts and any started service or activity. Completion may touch only the signed-in
 * user's rows, and only success starts processing.
 */
package za.co.lannelor.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static za.co.lannelor.TestSupport.*;
import static za.co.lannelor.receiver.DownloadReceiver.*;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Collections;
import java.util.List;

import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract.Products;
import za.co.lannelor.provider.LannelorContract.UserLibrary;
import za.co.lannelor.services.UserLibraryFileService;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.ProductDetailActivity;
import za.co.lannelor.util.DownloadUtils;

@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {
    private List<Intent> broadcasts;
    private DownloadManager downloadManager;
    private LibraryItem item;

    @Before
    public void setUp() {
        signIn(5);
        item = download(1);
        downloadManager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        broadcasts = localBroadcasts(DOWNLOAD_SUCCESSFUL, DOWNLOAD_RUNNING,
                DOWNLOAD_PAUSED, DOWNLOAD_PENDING, DOWNLOAD_FAILED);
    }

    /**
     * The product row and the Product object share id, label and URL, so the detail screen later
     * finds "Label 2" for product 2.
     */
    private static LibraryItem download(int productId) {
        insertProduct(productId, "app" + productId, null, "APP");
        Product product = new Product();
        product.setProductId(productId);
        product.setLabel("Label " + productId);
        product.setDownloadUrl("http://downloads.invalid/app" + productId);
        return DownloadUtils.startNewLibraryItemDownload(app(), product, app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
    }

    /**
     * The outer shadowOf gives the shadow manager, whose getRequest returns a request whose own
     * shadow lets the test set its status.
     */
    private ShadowDownloadManager.ShadowRequest request(long downloadId) {
        return shadowOf(shadowOf(downloadManager).getRequest(downloadId));
    }

    /**
     * Sent through the app's sendBroadcast, not locally, and idle delivers it along with the local
     * broadcasts it triggers.
     */
    private static void send(String action, long downloadId) {
        app().sendBroadcast(new Intent(action).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        idle();
    }

    /** As DownloadManager sends a click: the clicked ids in a long array. */
    private static void click(long downloadId) {
        app().sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {downloadId}));
        idle();
    }

    private static String status(long libraryItemId) {
        return rows(UserLibrary.buildUserLibraryItemUri(libraryItemId), null, null, "STATUS").get(0);
    }

    @Test
    public void successfulDownloadIsHandedToProcessing() {
        // The intent carries only the download id, so the status must be set on the request
        // beforehand.
        request(item.getDownloadId()).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        send(DownloadManager.ACTION_DOWNLOAD_COMPLETE, item.getDownloadId());

        assertEquals("STATUS=DOWNLOAD_SUCCESSFUL", status(item.getId()));
        assertEquals(1, broadcasts.size());
        assertEquals(DOWNLOAD_SUCCESSFUL, broadcasts.get(0).getAction());
        assertEquals(item.getId(), broadcasts.get(0).getLongExtra(EXTRA_LIBRARY_ITEM_ID, -1));
        // Success must start UserLibraryFileService with action "process" and the product id 1
        // from setUp.
        Intent process = shadowOf(app()).getNextStartedService();
        assertEquals(UserLibraryFileService.class.getName(), process.getComponent().getClassName());
        assertEquals("process", process.getStringExtra("action"));
        assertEquals(1, process.getIntExtra("product_id", -1));
    }

    @Test
    public void downloadManagerStatusesMapOntoTheLibraryRow() {
        int[] statuses = {DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_FAILED};
        String[] expected = {"STATUS=DOWNLOAD_RUNNING", "STATUS=DOWNLOAD_PAUSED", "STATUS=DOWNLOAD_PENDING", "STATUS=DOWNLOAD_FAILED"};
        // Each DownloadManager status maps to a DOWNLOAD_-prefixed row status, and none of them
        // starts a service.
        for (int i = 0; i < statuses.length; i++) {
            request(item.getDownloadId()).setStatus(statuses[i]);
            send(DownloadManager.ACTION_DOWNLOAD_COMPLETE, item.getDownloadId());
            assertEquals(expected[i], status(item.getId()));
        }
        assertNull(shadowOf(app()).getNextStartedService());

        request(item.getDownloadId()).setStatus(DownloadManager.STATUS_RUNNING);
        send(DownloadManager.ACTION_DOWNLOAD_COMPLETE, item.getDownloadId());
        // After removal the id is unknown to DownloadManager, and the row must then read
        // DOWNLOAD_FAILED rather than stay DOWNLOAD_RUNNING.
        downloadManager.remove(item.getDownloadId());
        send(DownloadManager.ACTION_DOWNLOAD_COMPLETE, item.getDownloadId());
        assertEquals("STATUS=DOWNLOAD_FAILED", status(item.getId()));
    }

    @Test
    public void downloadOfAnotherUserChangesNothing() {
        // Enqueued directly, with its library row owned by user 6 while user 5 is signed in.
        long otherDownloadId = downloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://downloads.invalid/x")));
        insert(UserLibrary.buildUserLibraryItemsUri(), "PRODUCT_ID", 1, "USER_ID", 6,
                "DOWNLOAD_ID", otherDownloadId, "STATUS", "DOWNLOAD_RUNNING");
        request(otherDownloadId).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        send(DownloadManager.ACTION_DOWNLOAD_COMPLETE, otherDownloadId);

        // Even a successful status leaves user 6's row running, sends nothing and starts nothing,
        // so ids are matched only among the signed-in user's rows.
        assertTrue(broadcasts.isEmpty());
        assertEquals(Collections.singletonList("STATUS=DOWNLOAD_RUNNING"), rows(UserLibrary.buildUserLibraryItemsUri(),
                "USER_ID = 6", null, "STATUS"));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void notificationClickOpensTheProductOrTheBrowseScreen() {
        // A second download makes the click pick product 2 rather than the first row.
        LibraryItem second = download(2);
        click(second.getDownloadId());

        Intent detail = shadowOf(app()).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(Products.buildLibraryProductUri(2), detail.getParcelableExtra("_uri"));
        // Building the activity from that intent must show "Label 2" as its title, so the "_uri"
        // extra has to resolve to product 2's row.
        assertEquals("Label 2", Robolectric.buildActivity(ProductDetailActivity.class, detail).setup().get().getTitle());

        // An id 100 above the real one matches no library row, so the click falls back to
        // BrowseActivity.
        click(second.getDownloadId() + 100);

        assertEquals(BrowseActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
