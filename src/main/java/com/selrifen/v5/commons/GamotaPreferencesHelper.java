/*
 * Singleton over a private SharedPreferences file named gamota_sdk that holds the SDK's
 * unencrypted settings. init must run before any getter or setter, because preferences stays null
 * until then; SelriFen calls init each time it uses the helper. Client settings arrive as one JSON
 * object and are split into separate keys. The support map and float menu are stored as JSON
 * strings and parsed when read. Writes use apply, so they are saved in the background, while reads
 * see them at once.
 */
package com.selrifen.v5.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The SDK's plain settings: language, client settings from the server, the cached login name and
 * the quick-login credentials of this device.
 */
public class GamotaPreferencesHelper {
    /**
     * Eager singleton, so one preferences field is shared by every caller.
     */
    private static final GamotaPreferencesHelper INSTANCE = new GamotaPreferencesHelper();
    private static final String LANG = "lang";
    private static final String AGE_WARNING_STATUS = "age_warning_status";
    private static final String AGE_WARNING_MESSAGE = "age_warning_message";
    private static final String AGE_WARNING_IMAGE = "age_warning_image";
    private static final String SUPPORT = "support";
    private static final String FLOAT_MENU = "float_menu";
    private static final String CACHE_USERNAME = "cache_login_session_username";
    private static final String CACHE_USER_ID = "cache_login_session_user_id";
    private static final String DEVICE_ID = "gmo_device_id";
    private static final String QUICK_USERNAME = "quick_login_username";
    private static final String QUICK_PASSWORD = "quick_login_password";
    private static final String FORCE_UPDATE_INFO = "force_update_info_quick_login";
    /**
     * Null until init, so any access before init throws NullPointerException.
     */
    private SharedPreferences preferences;

    public static GamotaPreferencesHelper getInstance() {
        return INSTANCE;
    }

    public GamotaPreferencesHelper init(Context context) {
        // Using the application context means repeated init calls bind to the same file and hold
        // no activity.
        preferences = context.getApplicationContext().getSharedPreferences("gamota_sdk", Context.MODE_PRIVATE);
        return this;
    }

    private void put(String key, String value) {
        // apply saves in the background; a read right after it already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    private void clear(String key) {
        preferences.edit().remove(key).apply();
    }

    public String getLang() {
        // Returns "vi" when no language has been stored.
        return preferences.getString(LANG, "vi");
    }

    public void setLang(String lang) {
        put(LANG, lang);
    }

    /**
     * Keeps the client settings the server sent: the age warning and the support addresses,
     * forgot-password among them, and the floating button's menu.
     */
    public void setClientSettings(JSONObject data) {
        // optJSONObject gives null when the key is missing or is not an object, and each field
        // then stores its empty default.
        JSONObject ageWarning = data.optJSONObject("age_warning");
        JSONObject support = data.optJSONObject("support");
        // All five keys are written in one edit, so a partial settings object clears the fields it
        // lacks instead of keeping older values. Example: data holding only support gives status
        // false, an empty message and image, and a float menu of "[]".
        preferences.edit()
                .putBoolean(AGE_WARNING_STATUS, ageWarning != null && ageWarning.optBoolean("status"))
                .putString(AGE_WARNING_MESSAGE, ageWarning == null ? "" : ageWarning.optString("message"))
                .putString(AGE_WARNING_IMAGE, ageWarning == null ? "" : ageWarning.optString("image"))
                .putString(SUPPORT, support == null ? "{}" : support.toString())
                .putString(FLOAT_MENU, data.has(FLOAT_MENU) ? data.optJSONArray(FLOAT_MENU).toString() : "[]")
                .apply();
    }

    public boolean getAgeWarningStatus() {
        return preferences.getBoolean(AGE_WARNING_STATUS, false);
    }

    public String getAgeWarningMessage() {
        return preferences.getString(AGE_WARNING_MESSAGE, "");
    }

    public String getAgeWarningImage() {
        return preferences.getString(AGE_WARNING_IMAGE, "");
    }

    /**
     * The support address stored under the given name, or "" when the server sent none.
     */
    public String getSupportAddress(String name) {
        try {
            // The stored map is parsed on every call, and if the stored text is not valid JSON,
            // the catch returns an empty string as well.
            return new JSONObject(preferences.getString(SUPPORT, "{}")).optString(name);
        } catch (org.json.JSONException e) {
            return "";
        }
    }

    public String getSupportForgotPassword() {
        return getSupportAddress("forgot_password");
    }

    public String getFloatMenu() {
        // A JSON array string, "[]" when none is stored, which SelriFen parses into the floating
        // menu.
        return preferences.getString(FLOAT_MENU, "[]");
    }

    public String getCacheLoginSessionUsername() {
        return preferences.getString(CACHE_USERNAME, "");
    }

    public void setCacheLoginSessionUsername(String username) {
        put(CACHE_USERNAME, username);
    }

    public void setCacheLoginSessionUserID(String userId) {
        put(CACHE_USER_ID, userId);
    }

    public void clearCacheLoginSessionUsername() {
        clear(CACHE_USERNAME);
    }

    /**
     * The id this device quick-logs in with, made the first time it is asked for.
     */
    public String getGmoDeviceId() {
        String deviceId = preferences.getString(DEVICE_ID, "");
        // An empty stored value counts as absent, so a new UUID is made and saved. After
        // clearGmoDeviceId, the next call makes a different id.
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            put(DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public void clearGmoDeviceId() {
        clear(DEVICE_ID);
    }

    public String getQuickLoginUsername() {
        return preferences.getString(QUICK_USERNAME, "");
    }

    public void setQuickLoginUsername(String username) {
        put(QUICK_USERNAME, username);
    }

    public void clearQuickLoginUsername() {
        clear(QUICK_USERNAME);
    }

    /**
     * Base64 of the password, as the login screen decodes it.
     */
    public String getQuickLoginPassword() {
        return preferences.getString(QUICK_PASSWORD, "");
    }

    public void setQuickLoginPassword(String password) {
        // The UTF-8 bytes are Base64-encoded with NO_WRAP so the stored value is one line; for
        // example "abc" is stored as "YWJj". A null password throws NullPointerException.
        put(QUICK_PASSWORD, Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    public void clearQuickLoginPassword() {
        clear(QUICK_PASSWORD);
    }

    public void setForceUpdateInfoQuickLogin(int count) {
        // Stored as an int, unlike the other settings here, so it is written directly instead of
        // through put, which stores strings.
        preferences.edit().putInt(FORCE_UPDATE_INFO, count).apply();
    }

    public void clearForceUpdateInfoQuickLogin() {
        clear(FORCE_UPDATE_INFO);
    }
}
