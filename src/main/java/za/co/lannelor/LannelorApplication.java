/*
 * Holds process-wide state as an Application subclass that other code reaches through the static
 * instance set in onCreate. onCreate reads build and resource flags, loads default values into the
 * shared settings file, then restores the remembered user from the stored id and token. Restoring,
 * starting and closing a session all end in updateUserState, which switches the per-user
 * preferences file and reloads the checksum for that user id. instance(), getPreferences() and
 * getApplicationChecksum() stay null until onCreate has run.
 */
package za.co.lannelor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.LicenceKeyUtil;

public class LannelorApplication extends Application {
    public static final String PREF_KEY_LAST_TIME_FULL_DATA_SYNC = "last_time_full_data_sync";
    public static final String PREF_KEY_SHOW_AVAILABLE_DOWNLOADS = "show_available_downloads";

    public static final String SETTING_KEY_APP_VERSION = "app_version";
    public static final String SETTING_KEY_APPLICATION_UUID = "application_uuid";
    public static final String SETTING_KEY_USER_ID = "user_id";
    public static final String SETTING_KEY_AUTH_TOKEN = "auth_token";
    public static final String SETTING_KEY_RUN_STARTUP_LOAD = "run_startup_load";
    public static final String SETTING_KEY_REQUIRES_UPGRADE_FROM_OLD_APP = "requires_upgraded_from_old_app";
    public static final String EXTERNAL_FILE_TYPE_DOWNLOADS = Environment.DIRECTORY_DOWNLOADS;

    public static final String SETTINGS_KEY_USER = "com.lannelor.appstore.lannelor.preferences.%1$d";
    public static final String SETTINGS_KEY_APPLICATION = "com.lannelor.appstore.lannelor.settings.application";
    /**
     * Set only in onCreate, so instance() returns null before the framework creates the
     * application.
     */
    private static LannelorApplication sInstance;

    public boolean forcedSignIn = false;
    /**
     * A manual flag that is true by default; isNetworkAvailable reports this flag and does not
     * check real connectivity.
     */
    private boolean networkEnabled = true;
    private READER_MODE readerMode;
    private READER_TYPE readerType;
    private String applicationVersion;
    private String applicationId;

    private AuthCredentials authCredentials;
    private SharedPreferences settings;
    private SharedPreferences preferences;
    private ApplicationChecksum applicationChecksum;

    /**
     * Gives getAuthCredentials a non-null value even before onCreate restores the remembered
     * session.
     */
    public LannelorApplication(){
        this.authCredentials = new AuthCredentials();
    }

    public static LannelorApplication instance(){
        return sInstance;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        sInstance = this;

        applicationVersion = BuildConfig.VERSION_NAME;
        applicationId = getString(R.string.APP_ID);
        this.forcedSignIn = getResources().getBoolean(R.bool.FORCED_SIGN_IN);
        // Flavor strings become enum constants by upper-casing, so "store" gives STORE and "app"
        // gives APP; a flavor value with no matching constant makes valueOf throw
        // IllegalArgumentException during startup.
        this.readerMode = LannelorApplication.READER_MODE.valueOf(BuildConfig.FLAVOR_storetype.toUpperCase());
        this.readerType = LannelorApplication.READER_TYPE.valueOf(BuildConfig.FLAVOR_resources.toUpperCase());

        // With readAgain set to true, defaults from both XML files are applied on every launch,
        // but PreferenceManager only writes keys that are not already present, so values the user
        // changed are kept.
        PreferenceManager.setDefaultValues(this, SETTINGS_KEY_APPLICATION, MODE_PRIVATE,  R.xml.general_settings, true );
        PreferenceManager.setDefaultValues(this, SETTINGS_KEY_APPLICATION, MODE_PRIVATE, R.xml.account_settings, true );
        settings = getSharedPreferences(SETTINGS_KEY_APPLICATION, Context.MODE_PRIVATE);

        // Must run after settings is assigned, because it reads the stored user id and token from
        // that file.
        startRememberedUserSession();
    }

    private void startRememberedUserSession(){
        // A stored id of 0 means there is no remembered user; 0 is the default both when nothing
        // was saved and after closeUserSession removed the key.
        int userId = settings.getInt(SETTING_KEY_USER_ID, 0);
        String authToken = settings.getString(SETTING_KEY_AUTH_TOKEN, "");

        if(userId != 0){
            authCredentials = AccountUtils.loadPersistedUser(getApplicationContext(), userId);
            //since we are re-starting a user session, update the auth token and treat the user as authenticated when a token is present
            authCredentials.setAuthToken(authToken);
            authCredentials.setAuthenticated(!TextUtils.isEmpty(authToken));
        }else {
            // The signed-out branch keeps any leftover token but never marks the session
            // authenticated.
            authCredentials = new AuthCredentials();
            authCredentials.setAuthToken(authToken);
            authCredentials.setUserId(userId);
            authCredentials.setAuthenticated(false);
        }

        // Writes the same id and token back and builds the per-user state, so both branches finish
        // the same way.
        startUserSession(authCredentials);
    }

    /**
     * Replaces the current credentials and saves the id and token with apply, which updates memory
     * at once and writes to disk asynchronously. It then switches the per-user preferences and
     * checksum.
     */
    public void startUserSession(@NonNull final AuthCredentials newAuthCredentials){
        authCredentials = newAuthCredentials;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(SETTING_KEY_USER_ID, authCredentials.getUserId());
        editor.putString(SETTING_KEY_AUTH_TOKEN, authCredentials.getAuthToken());
        editor.apply();

        updateUserState();
    }

    /**
     * Removes the stored keys instead of writing zeros, so the next launch reads the defaults and
     * takes the signed-out branch of startRememberedUserSession.
     */
    public void closeUserSession(){
        authCredentials = new AuthCredentials();
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(SETTING_KEY_USER_ID);
        editor.remove(SETTING_KEY_AUTH_TOKEN);
        editor.apply();

        updateUserState();
    }

    protected void updateUserState(){
        // Each user gets a separate file: user 42 maps to
        // "com.lannelor.appstore.lannelor.preferences.42" and the signed-out state maps to
        // "...preferences.0".
        preferences = getSharedPreferences(String.format(SETTINGS_KEY_USER, authCredentials.getUserId()), Context.MODE_PRIVATE);
        // Reloaded on every session change so that getApplicationChecksum follows the active user
        // id.
        applicationChecksum = LicenceKeyUtil.getApplicationChecksum(this, authCredentials.getUserId());
    }

    /**
     * Creates and stores a random UUID on the first call. Later calls return the stored value
     * until setApplicationInstallationUUID replaces it.
     */
    public String getApplicationInstallationUUID(){
        String uuid  = getSettings().getString(SETTING_KEY_APPLICATION_UUID, null);

        if(uuid == null){
            uuid = UUID.randomUUID().toString();
            setApplicationInstallationUUID(uuid);
        }

        return uuid;
    }

    public void setApplicationInstallationUUID(final String uuid){
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(SETTING_KEY_APPLICATION_UUID, uuid);
        editor.apply();
    }

    @NonNull
    public AuthCredentials getAuthCredentials(){
        return authCredentials;
    }

    @Nullable
    public File getFilesDir(final String path){
        // Returns the app-specific external directory for the given type, such as
        // EXTERNAL_FILE_TYPE_DOWNLOADS; Android returns null when external storage is unavailable.
        return this.getExternalFilesDir(path);
    }

    @NonNull
    public LannelorApplication.READER_MODE getReaderMode(){
        return readerMode;
    }

    @NonNull
    public LannelorApplication.READER_TYPE getReaderType(){
        return readerType;
    }

    @NonNull
    public SharedPreferences getSettings(){
        return settings;
    }

    @NonNull
    public SharedPreferences getPreferences(){
        return preferences;
    }

    @NonNull
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @NonNull
    public String getApplicationId() {
        return applicationId;
    }

    public boolean isNetworkAvailable(){
        return networkEnabled;
    }

    public void setNetworkEnabled(final boolean enabled) {
        networkEnabled = enabled;
    }

    @NonNull
    public ApplicationChecksum getApplicationChecksum() {
        return this.applicationChecksum;
    }

    /**
     * Static shortcut that dereferences instance(), so calling it before onCreate fails with a
     * NullPointerException.
     */
    public static boolean isStoreMode(){
        return  LannelorApplication.instance().getReaderMode().equals(LannelorApplication.READER_MODE.STORE);
    }

    public static enum READER_MODE {
        READER,
        STORE
    }

    public static enum READER_TYPE {
        NEWSTAND,
        BOOK,
        APP
    }
}
