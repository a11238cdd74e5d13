/*
 * Mutable bean for one user_library row: LannelorContract.UserLibrary converts it to and from
 * cursors and ContentValues, and DownloadUtils creates it when a download is queued, with status
 * recording which STATUS stage the item is in.
 */
package za.co.lannelor.domain;

import java.io.File;

/**
 * A product in a user's library, with the state of its download and of its local file.
 */
public class LibraryItem {
    /**
     * The table's _id, 0 until the row is inserted; DownloadUtils then sets it from the returned
     * URI.
     */
    private long id;
    private int productId;
    private int userId;
    /**
     * The id that DownloadManager.enqueue returned, used to look up or remove the download through
     * DownloadUtils.
     */
    private long downloadId;
    /**
     * Must be non-null when written, because toValues stores it through toString and toLibraryItem
     * reads it back with valueOf.
     */
    private STATUS status;
    private String label;
    /**
     * Stored as its absolute path in FILE_PATH; a null file stays null in both directions.
     */
    private File file;
    /**
     * Stored as 1 or 0 in the ENCRYPTED column.
     */
    private boolean encrypted;
    private String packageName;
    private int packageVersionCode;
    private String packageVersionName;
    /**
     * Epoch milliseconds of the last change, stored in _updated; DownloadUtils stamps it with the
     * current time.
     */
    private long updated;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getPackageVersionCode() {
        return packageVersionCode;
    }

    public void setPackageVersionCode(int packageVersionCode) {
        this.packageVersionCode = packageVersionCode;
    }

    public String getPackageVersionName() {
        return packageVersionName;
    }

    public void setPackageVersionName(String packageVersionName) {
        this.packageVersionName = packageVersionName;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    /**
     * Constant names are stored as text in STATUS, so renaming a constant makes existing rows fail
     * valueOf when read.
     */
    public static enum STATUS {
        AVAILABLE,
        DOWNLOAD_PENDING,
        DOWNLOAD_RUNNING,
        DOWNLOAD_PAUSED,
        DOWNLOAD_SUCCESSFUL,
        DOWNLOAD_FAILED,
        PROCESSING,
        COMPLETE
    }
}
