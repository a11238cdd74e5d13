/*
 * Reacts to system DownloadManager broadcasts: onReceive routes the download-complete,
 * view-downloads and notification-click actions to their handlers. On completion, the download id
 * is mapped to the signed-in user's library item through the content provider. The live status is
 * then read from the download table, and updateLibraryItem maps it to a library status, saves it,
 * notifies product observers and sends a local broadcast with one of the DOWNLOAD_* actions. A
 * successful download then starts UserLibraryFileService to process the file. Notification clicks
 * open the matching product's detail screen, or the browse screen when no library item matches.
 */
package za.co.lannelor.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.LibraryItem.STATUS;
import za.co.lannelor.provider.LannelorContract.Products;
import za.co.lannelor.provider.LannelorContract.UserLibrary;
import za.co.lannelor.services.UserLibraryFileService;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.ProductDetailActivity;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.DownloadUtils;
import za.co.lannelor.util.LogUtils;

/**
 * This broadcast receiver is used to handle all the Android's DownloadManager's
 * system interface actions and broadcast them to other internal components
 * managing a downloads lifecycle.
 */
public class DownloadReceiver extends BroadcastReceiver {

    public static final String TAG = LogUtils.makeLogTag(DownloadReceiver.class);

    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    /** Extras of the local download status broadcast */
    public static final String EXTRA_DOWNLOAD_ID = "EXTRA_DOWNLOAD_ID", EXTRA_LIBRARY_ITEM_ID = "EXTRA_LIBRARY_ITEM_ID",
        EXTRA_DOWNLOAD_STATUS = "EXTRA_DOWNLOAD_STATUS", EXTRA_LABEL = "EXTRA_LABEL";

    /**
     * Actions of the local broadcast sent by updateLibraryItem, one per library download status;
     * they go through LocalBroadcastManager, so only receivers in this app's process see them.
     */
    public static final String
        DOWNLOAD_FAILED = "com.lannelor.appstore.lannelor.download.failed",
        DOWNLOAD_PAUSED = "com.lannelor.appstore.lannelor.download.paused",
        DOWNLOAD_RUNNING = "com.lannelor.appstore.lannelor.download.running",
        DOWNLOAD_SUCCESSFUL = "com.lannelor.appstore.lannelor.download.successful",
        DOWNLOAD_PENDING = "com.lannelor.appstore.lannelor.download.pending";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.v(TAG, "Received download notification " + action);

        // Any action other than the three cases below is only logged as an error.
        switch (action) {
            case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                onDownloadComplete(context, intent);
                break;
            case DownloadManager.ACTION_VIEW_DOWNLOADS:
                onDownloadView(context, intent);
                break;
            case DownloadManager.ACTION_NOTIFICATION_CLICKED:
                onDownloadNotificationClicked(context, intent);
                break;
            default:
                Log.e(TAG, "Unhandled download receive handler");
        }
    }

    /**
     * Matches both DOWNLOAD_ID and the signed-in user's USER_ID, so an item belonging to another
     * user with the same download id is not returned; only the first matching row is converted,
     * and null means no row matched.
     */
    @Nullable
    protected LibraryItem getLibraryItemByDownloadId(Context context, long downloadId) {
        //Get the user id of the current user
        int userId = AccountUtils.getAuthCredentials().getUserId();
        LibraryItem libraryItem = null;

        //Get the library item given the download id
        Cursor cursor = context.getContentResolver().query(UserLibrary.buildUserLibraryItemsUri(), null,
            "DOWNLOAD_ID = ? AND USER_ID = ?",
            new String[] { String.valueOf(downloadId), String.valueOf(userId) }, null);

        //Check if a row was found
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            libraryItem = UserLibrary.toLibraryItem(cursor);
        }

        cursor.close();

        return libraryItem;
    }

    protected void onDownloadComplete(Context context, Intent intent) {
        // Each branch below assigns this before it is passed to updateLibraryItem.
        int status = 0;
        // A missing extra yields 0, which is then looked up like any other download id.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        //Lets see if there is a library item for this download
        LibraryItem libraryItem = getLibraryItemByDownloadId(context, downloadId);

        if (libraryItem != null) {
            Log.v(TAG, "Library item found for download [libraryItemId=" + libraryItem.getId() +
                ", downloadId=" + libraryItem.getDownloadId() + "]");

            //Get the download
            Cursor cursor = DownloadUtils.getDownloadById(libraryItem.getDownloadId());

            //Check if a row was found
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                //Get the download status
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                Log.v(TAG, "Found active download [downloadId=" + libraryItem.getDownloadId() +
                    ", libraryItemId=" + libraryItem.getId() + ", status=" + status + "]");
            } else {
                //The download is gone, so the library item is marked as failed

                if (libraryItem.getStatus().equals(STATUS.DOWNLOAD_RUNNING)) {
                    // A download that has vanished is treated as failed whatever the item's stored
                    // status was, so updateLibraryItem will store DOWNLOAD_FAILED and broadcast
                    // DOWNLOAD_FAILED.
                    status = DownloadManager.STATUS_FAILED;
                    Log.e(TAG, "Library item found with 'RUNNING' status but no download found [libraryItemId=" +
                        libraryItem.getId() + ", downloadId=" + libraryItem.getDownloadId() + "]");
                } else {
                    status = DownloadManager.STATUS_FAILED;
                    Log.e(TAG, "No active download found [downloadId=" + downloadId + "]", new Exception());
                }
            }

            cursor.close();

            // Must run before the check below, because updateLibraryItem sets the item's status in
            // memory; for example, download status STATUS_SUCCESSFUL becomes DOWNLOAD_SUCCESSFUL
            // here, so the check passes and the service is started.
            updateLibraryItem(context, libraryItem, status);

            //Enqueue a call to process the file if it was downloaded successfully
            if (libraryItem.getStatus().equals(STATUS.DOWNLOAD_SUCCESSFUL)) {
                // The service is given the product id rather than the download id, and
                // ACTION_PROCESS selects its file-processing action.
                Intent downloadCompleteIntent = new Intent(context, UserLibraryFileService.class);
                downloadCompleteIntent.putExtra(UserLibraryFileService.FLAG_ACTION, UserLibraryFileService.ACTION_PROCESS);
                downloadCompleteIntent.putExtra(UserLibraryFileService.FLAG_PRODUCT_ID, libraryItem.getProductId());
                context.startService(downloadCompleteIntent);
            }
        } else {
            //No library item exists for this download, e.g. when it was cancelled

            Log.v(TAG, "Library item not found [downloadId=" + downloadId + "]");
            Log.v(TAG, "Download might have been cancelled. (Normal behaviort)");
        }
    }

    protected void onDownloadNotificationClicked(Context context, Intent intent) {
        long[] downloadIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
        // Only the first clicked id is used; a null or empty array falls back to 0, which is then
        // looked up like any other id.
        long downloadId = downloadIds == null || downloadIds.length == 0 ? 0 : downloadIds[0];
        Log.v(TAG, "ACTION_NOTIFICATION_CLICKED " + downloadId);

        //Find the library item associated to the download id
        LibraryItem libraryItem = getLibraryItemByDownloadId(context, downloadId);

        if (libraryItem != null) {
            Intent detailIntent = new Intent(context, ProductDetailActivity.class);
            detailIntent.putExtra("_uri",
                Products.buildLibraryProductUri(libraryItem.getProductId()));
            // Needed because the activity is started from a receiver's context, which has no
            // activity task of its own.
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(detailIntent);
        } else {
            Intent browseIntent = new Intent(context, BrowseActivity.class);
            browseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browseIntent);
        }
    }

    /**
     * Only logs the action; nothing else is done for it.
     */
    protected void onDownloadView(Context context, Intent intent) {
        Log.v(TAG, "ACTION_VIEW_DOWNLOADS");
    }

    /**
     * This method updates a library item's status according to {@code status} from the DownloadManager.
     *
     * @param context Any context will suffice
     */
    protected void updateLibraryItem(@NonNull Context context, @NonNull LibraryItem libraryItem, int status) {
        ContentResolver contentResolver = context.getContentResolver();
        // Extras are filled before the switch, so EXTRA_DOWNLOAD_STATUS carries the item's status
        // as it was before this update, while the action carries the new one.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DOWNLOAD_ID, libraryItem.getDownloadId());
        intent.putExtra(EXTRA_LIBRARY_ITEM_ID, libraryItem.getId());
        intent.putExtra(EXTRA_DOWNLOAD_STATUS, libraryItem.getStatus());
        intent.putExtra(EXTRA_LABEL, libraryItem.getLabel());

        // Maps DownloadManager status codes to library statuses; any code not listed, including
        // STATUS_FAILED and 0, becomes DOWNLOAD_FAILED.
        switch (status) {
            case DownloadManager.STATUS_SUCCESSFUL:
                libraryItem.setStatus(STATUS.DOWNLOAD_SUCCESSFUL);
                intent.setAction(DOWNLOAD_SUCCESSFUL);
                break;
            case DownloadManager.STATUS_RUNNING:
                libraryItem.setStatus(STATUS.DOWNLOAD_RUNNING);
                intent.setAction(DOWNLOAD_RUNNING);
                break;
            case DownloadManager.STATUS_PAUSED:
                libraryItem.setStatus(STATUS.DOWNLOAD_PAUSED);
                intent.setAction(DOWNLOAD_PAUSED);
                break;
            case DownloadManager.STATUS_PENDING:
            // A raw code of 3 is handled exactly like STATUS_PENDING.
            case 3:
                libraryItem.setStatus(STATUS.DOWNLOAD_PENDING);
                intent.setAction(DOWNLOAD_PENDING);
                break;
            default:
                libraryItem.setStatus(STATUS.DOWNLOAD_FAILED);
                intent.setAction(DOWNLOAD_FAILED);
        }

        //Update the library item
        contentResolver.update(UserLibrary.buildUserLibraryItemUri(libraryItem.getId()),
            UserLibrary.toValues(libraryItem), null, null);

        // Observers of the products URI are notified separately, because the update above targets
        // the user library item URI.
        contentResolver.notifyChange(Products.buildProductsUri(), null);

        //Send out a local notification that the download's status has changed
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
