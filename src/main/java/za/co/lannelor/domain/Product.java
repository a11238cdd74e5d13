/*
 * Bean for a products row, read by LannelorContract.Products.toProduct and used to start
 * downloads, check files for encryption and request licence keys.
 */
package za.co.lannelor.domain;

/**
 * A product of the store catalogue.
 */
public class Product {
    private int productId;
    private String name;
    private String label;
    /**
     * Null when the row's document_type is null; EncryptionUtils switches on it, so it must be set
     * before that call.
     */
    private DOCUMENT_TYPE documentType;
    /**
     * Parsed with Uri.parse into the DownloadManager request when a download starts.
     */
    private String downloadUrl;

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public DOCUMENT_TYPE getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DOCUMENT_TYPE documentType) {
        this.documentType = documentType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Stored by name in document_type and read back with valueOf, so the stored text must match a
     * constant exactly, case included.
     */
    public static enum DOCUMENT_TYPE {
        APP,
        EPUB,
        PDF
    }
}
