/*
 * Robolectric tests of how LannelorApplication restores, opens and closes a user session. The user
 * id and token remembered in its settings decide the credentials, and every change of user must
 * move the per-user preferences, the application checksum and the stored checksum row together.
 * assertUserState checks all four at once, and the signed-out state is user id 0.
 */
package za.co.lannelor;

import static org.junit.Assert.*;
import static za.co.lannelor.TestSupport.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import za.co.lannelor.provider.LannelorContract.ApplicationCheckSums;

@RunWith(RobolectricTestRunner.class)
public class LannelorApplicationTest {

    /**
     * The preferences must be the same object the app hands out for the file named after the user,
     * e.g. "...preferences.42" for user 42, and the checksum URI for that user must hold exactly
     * one row, equal to the current checksum.
     */
    private static void assertUserState(LannelorApplication app, int userId) {
        assertEquals(userId, app.getAuthCredentials().getUserId());
        assertSame(app.getSharedPreferences("com.lannelor.appstore.lannelor.preferences." + userId, Context.MODE_PRIVATE),
                app.getPreferences());
        assertEquals(userId, app.getApplicationChecksum().getUserId());
        assertEquals(Collections.singletonList("CHECKSUM=" + app.getApplicationChecksum().getChecksum()),
                rows(ApplicationCheckSums.buildChecksumUri(userId), null, null, "CHECKSUM"));
    }

    @Test
    public void startResumesTheRememberedUser() {
        LannelorApplication app = app();
        app.getSettings().edit().putInt(LannelorApplication.SETTING_KEY_USER_ID, 42)
                .putString(LannelorApplication.SETTING_KEY_AUTH_TOKEN, "t").commit();

        // onCreate runs again because Robolectric has already started the app before the settings
        // were written.
        app.onCreate();

        assertTrue(app.getAuthCredentials().isAuthenticated());
        assertEquals("t", app.getAuthCredentials().getAuthToken());
        assertUserState(app, 42);
    }

    @Test
    public void startWithNothingRememberedIsSignedOut() {
        LannelorApplication app = app();

        assertFalse(app.getAuthCredentials().isAuthenticated());
        // No onCreate call: the app as Robolectric started it had empty settings.
        assertUserState(app, 0);
    }

    @Test
    public void installationUuidIsMadeOnce() {
        LannelorApplication app = app();
        String uuid = app.getApplicationInstallationUUID();

        assertEquals(uuid, app.getApplicationInstallationUUID());
        assertEquals(uuid, app.getSettings().getString(LannelorApplication.SETTING_KEY_APPLICATION_UUID, null));
    }

    @Test
    public void signInAndSignOutSwitchTheUserState() {
        LannelorApplication app = app();
        // Read before signing in so it can be compared after the session closes.
        String signedOutChecksum = app.getApplicationChecksum().getChecksum();

        signIn(7);

        SharedPreferences settings = app.getSettings();
        assertEquals(7, settings.getInt(LannelorApplication.SETTING_KEY_USER_ID, 0));
        assertEquals("token7", settings.getString(LannelorApplication.SETTING_KEY_AUTH_TOKEN, null));
        assertUserState(app, 7);
        // After sign-in the checksum must be 64 lowercase hex digits and must differ from the
        // signed-out one.
        assertTrue(app.getApplicationChecksum().getChecksum().matches("[0-9a-f]{64}"));
        assertNotEquals(signedOutChecksum, app.getApplicationChecksum().getChecksum());

        app.closeUserSession();

        assertFalse(settings.contains(LannelorApplication.SETTING_KEY_USER_ID));
        assertFalse(settings.contains(LannelorApplication.SETTING_KEY_AUTH_TOKEN));
        assertUserState(app, 0);
        // Closing must bring back exactly the signed-out checksum, so the checksum has to be
        // reproducible from the user state.
        assertEquals(signedOutChecksum, app.getApplicationChecksum().getChecksum());
    }
}
