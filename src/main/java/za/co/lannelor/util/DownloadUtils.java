/*
 * Queries, removes and enqueues downloads through the system DownloadManager, and records each new
 * download as a user_library row. startNewLibraryItemDownload enqueues first and then inserts the
 * row with the DownloadManager id, so the row can later be matched to its download through
 * getDownloadById. The DownloadManager always comes from the application object, not from the
 * context that is passed in.
 */
package za.co.lannelor.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.Date;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;

/**
 * Works the system DownloadManager for the user library.
 */
public class DownloadUtils {

    private static DownloadManager getDownloadManager() {
        return (DownloadManager) LannelorApplication.instance().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The DownloadManager row of that download; an empty cursor when it is gone.
     */
    public static Cursor getDownloadById(long downloadId) {
        // The caller owns the returned cursor and must close it.
        return getDownloadManager().query(new DownloadManager.Query().setFilterById(downloadId));
    }

    public static void removeDownloadById(long downloadId) {
        getDownloadManager().remove(downloadId);
    }

    /**
     * Enqueues the product's download into a file in downloadPath and stores the current user's
     * library row for it, returned with its row id.
     */
    public static LibraryItem startNewLibraryItemDownload(Context context, Product product, File downloadPath) {
        // The file is named by the product id alone, for example downloadPath/42 for product 42,
        // so every download of the same product targets the same path.
        File file = new File(downloadPath, String.valueOf(product.getProductId()));
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(product.getDownloadUrl()));
        request.setTitle(product.getLabel());
        request.setDestinationUri(Uri.fromFile(file));
        // The enqueue happens before the insert, so if the insert throws, the download is already
        // queued with no library row pointing at it.
        long downloadId = getDownloadManager().enqueue(request);

        LibraryItem libraryItem = new LibraryItem();
        libraryItem.setProductId(product.getProductId());
        // The row belongs to the session user, so that user must be set before this call; with
        // nobody signed in the id is 0.
        libraryItem.setUserId(AccountUtils.getAuthCredentials().getUserId());
        libraryItem.setDownloadId(downloadId);
        // encrypted and the package fields keep their defaults of false, null and 0.
        libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_PENDING);
        libraryItem.setLabel(product.getLabel());
        libraryItem.setFile(file);
        libraryItem.setUpdated(new Date().getTime());

        Uri uri = context.getContentResolver().insert(LannelorContract.UserLibrary.buildUserLibraryItemsUri(),
                LannelorContract.UserLibrary.toValues(libraryItem));
        // The new row id is read from segment 1 of the insert URI, so the provider must return the
        // product/N/userlibrary shape; parseLong throws if that segment is not a number.
        libraryItem.setId(Long.parseLong(LannelorContract.UserLibrary.getUserLibraryItemId(uri)));

        return libraryItem;
    }
}
