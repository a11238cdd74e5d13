/*
 * Bean for one entitlements row, converted by LannelorContract.Entitlements, which stores the
 * creation date as epoch milliseconds in DATE_CREATED.
 */
package za.co.lannelor.domain;

import java.util.Date;

/**
 * A user's right to a product, granted by a purchase.
 */
public class Entitlement {
    private long id;
    private String productName;
    private int userId;
    /**
     * Must be non-null before LannelorContract.Entitlements.toValues, which calls getTime on it; a
     * row read back always gets a Date object.
     */
    private Date dateCreated;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
