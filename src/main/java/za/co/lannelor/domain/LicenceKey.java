/*
 * Bean for one license_keys row, filled by LicenceKeyUtil either from a stored row or from the
 * licence server's JSON answer.
 */
package za.co.lannelor.domain;

import java.util.Date;

/**
 * The key that opens an encrypted product for one user, valid until it expires.
 */
public class LicenceKey {
    /**
     * Row id, set from the insert URI once a new key is stored; 0 for a key not yet stored.
     */
    private long id;
    private int productId;
    private int userId;
    private String key;
    /**
     * Stored as epoch milliseconds in EXPIRES and built from the server's numeric "expires" value.
     */
    private Date expires;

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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }
}
