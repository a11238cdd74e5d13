/*
 * Plain holder of a user id, a token and a signed-in flag, which nothing here keeps in step with
 * each other; AccountUtils builds one for a stored user.
 */
package za.co.lannelor.domain;

/**
 * The signed-in user's id and token. A user id of 0 means that nobody is signed in.
 */
public class AuthCredentials {
    private int userId;
    private String authToken;
    /**
     * Defaults to false, and loadPersistedUser never sets it, so credentials built there read as
     * not authenticated until a caller sets the flag.
     */
    private boolean authenticated;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
