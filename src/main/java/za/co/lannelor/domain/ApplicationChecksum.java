/*
 * Holds one user's checksum as read from or written to the application_checksum table, where
 * USER_ID is unique, so each user id maps to at most one checksum string.
 */
package za.co.lannelor.domain;

/**
 * The checksum that identifies this installation and user to the licence server.
 */
public class ApplicationChecksum {
    private int userId;
    private String checksum;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
