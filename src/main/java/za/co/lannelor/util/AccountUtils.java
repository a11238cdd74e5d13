/*
 * Reads the current user's credentials from the application object, and rebuilds credentials for a
 * given user id from the users table.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.provider.LannelorContract;

public class AccountUtils {

    /**
     * The credentials of the current session, held by the application.
     */
    @NonNull
    public static AuthCredentials getAuthCredentials() {
        return LannelorApplication.instance().getAuthCredentials();
    }

    /**
     * Credentials of the stored user row, or credentials with that id when no row is stored.
     */
    @NonNull
    public static AuthCredentials loadPersistedUser(Context context, int userId) {
        // Setting the id before the query means that a missing row still returns credentials for
        // the requested id.
        AuthCredentials authCredentials = new AuthCredentials();
        authCredentials.setUserId(userId);

        Cursor cursor = context.getContentResolver().query(LannelorContract.Users.buildUserUri(userId),
                null, null, null, null);
        // The users table holds only _id, so the id is the only field a stored row can supply; the
        // token stays null and authenticated stays false either way.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            authCredentials.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        }
        cursor.close();

        return authCredentials;
    }
}
