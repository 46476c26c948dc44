/*
 * Wraps one private SharedPreferences file. Strings and booleans are stored directly; objects and
 * lists go through Gson as JSON text. Every write uses apply, so it takes effect in memory at once
 * and reaches disk in the background. Storing null through putString or putJson removes the key
 * instead of writing null. Reads build fresh objects from the stored text each time, so a change
 * to a returned object persists only when it is saved back.
 */
package org.zenvenix.player.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvenix.player.restapi.model.CategoryData;
import org.zenvenix.player.restapi.model.OrgJsonResponse;
import org.zenvenix.player.restapi.model.Tour;
import org.zenvenix.player.restapi.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's stored state: one SharedPreferences file, one key per value, objects as Gson JSON.
 * Every instance reads and writes the same file, so a value saved through one instance is seen by
 * all others. Several methods are other names for the same stored value (for example getUser,
 * getUserInfo and getAuthInfo).
 */
public class AppSessionManager {

    /**
     * Changing this name points every instance at a different, empty file, and nothing stored
     * earlier would be read any more.
     */
    private static final String PREFERENCES_NAME = "ipsdk_player_session";

    /**
     * These strings are the keys in the file; renaming one loses the value stored under the old
     * key.
     */
    private static final String KEY_USER = "user";
    private static final String KEY_ORG_KEY = "org_key";
    private static final String KEY_SECRET_KEY = "secret_key";
    private static final String KEY_SSO_REQUEST = "sso_request";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_KEEP_SIGNED_IN = "keep_signed_in";
    private static final String KEY_PLAYER_MODE = "player_mode";
    private static final String KEY_APP_ENABLED = "app_enabled";
    private static final String KEY_CLIENT_REGISTERED = "client_registered";
    private static final String KEY_APP_CLIENT_ID = "app_client_id";
    private static final String KEY_APP_CLIENT_SECRET = "app_client_secret";
    private static final String KEY_CLIENT_CODE = "client_code";
    private static final String KEY_APPLICATION_ID = "application_id";
    private static final String KEY_CURRENT_URL = "current_url";
    private static final String KEY_ORG_JSON = "org_json";
    private static final String KEY_ORG_JSON_RESPONSE = "org_json_response";
    private static final String KEY_LAST_UPDATED_TIME = "last_updated_time";
    private static final String KEY_TOURS = "tours";
    private static final String KEY_CATEGORIES = "categories";
    private static final String KEY_NOTIFICATION_STATUSES = "notification_statuses";

    /**
     * Matched with contains, so any tour_type that includes this text, such as "smartTipX", counts
     * as a smart tip.
     */
    private static final String SMART_TIP_TYPE = "smartTip";

    private final SharedPreferences preferences;
    /**
     * Default Gson settings: null fields are left out of the JSON written, and unknown keys are
     * ignored on read.
     */
    private final Gson gson = new Gson();

    public AppSessionManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // ---------- user ----------

    /**
     * The stored user, or null when nobody is signed in.
     */
    public User getUser() {
        String json = preferences.getString(KEY_USER, null);
        // Each call parses the stored text anew and returns a new User, so changes to it persist
        // only through saveUser.
        return json == null ? null : gson.fromJson(json, User.class);
    }

    public User getUserInfo() {
        return getUser();
    }

    public User getAuthInfo() {
        return getUser();
    }

    /**
     * Saving null removes the stored user.
     */
    public void saveUser(User user) {
        putJson(KEY_USER, user);
    }

    public void setUser(User user) {
        saveUser(user);
    }

    /**
     * Checks for the key, not its content: true whenever a user was saved, false after
     * saveUser(null), clearPreviousSession or clearData.
     */
    public boolean hasProfile() {
        return preferences.contains(KEY_USER);
    }

    // ---------- keys ----------

    public void saveKeys(String orgKey, String secretKey) {
        // Both values are written in one edit and applied together. Unlike putString below, nulls
        // go straight to the editor, where a null value also removes the key.
        preferences.edit()
                .putString(KEY_ORG_KEY, orgKey)
                .putString(KEY_SECRET_KEY, secretKey)
                .apply();
    }

    public String getOrgKey() {
        return preferences.getString(KEY_ORG_KEY, null);
    }

    public String getSecretKey() {
        return preferences.getString(KEY_SECRET_KEY, null);
    }

    /**
     * Wipes everything stored.
     */
    public void clearData() {
        // This also removes the keys, the flags and the analytics client id and secret, so
        // isClientRegistered reads false until it is set again.
        preferences.edit().clear().apply();
    }

    /**
     * Drops the previous user's session and organization data, before another user is saved. The
     * keys, flags and the analytics client registration stay.
     */
    public void clearPreviousSession() {
        // One edit, so all removals apply together. The application id goes too, so
        // getApplicationId and getAppCode read null until it is set again.
        preferences.edit()
                .remove(KEY_USER)
                .remove(KEY_ORG_JSON)
                .remove(KEY_ORG_JSON_RESPONSE)
                .remove(KEY_LAST_UPDATED_TIME)
                .remove(KEY_TOURS)
                .remove(KEY_CATEGORIES)
                .remove(KEY_APPLICATION_ID)
                .remove(KEY_NOTIFICATION_STATUSES)
                .apply();
    }

    // ---------- flags ----------

    public void setSSORequest(boolean ssoRequest) {
        putBoolean(KEY_SSO_REQUEST, ssoRequest);
    }

    public boolean isSSORequest() {
        // Every flag reads false until it is first set, and again after clearData.
        return preferences.getBoolean(KEY_SSO_REQUEST, false);
    }

    public boolean isSso() {
        return isSSORequest();
    }

    public void setLoggedIn(boolean loggedIn) {
        putBoolean(KEY_LOGGED_IN, loggedIn);
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(KEY_LOGGED_IN, false);
    }

    public boolean isSignedIn() {
        return isLoggedIn();
    }

    public boolean hasSession() {
        return isLoggedIn();
    }

    public void setKeepSignedIn(boolean keepSignedIn) {
        putBoolean(KEY_KEEP_SIGNED_IN, keepSignedIn);
    }

    public boolean isKeepSignedIn() {
        return preferences.getBoolean(KEY_KEEP_SIGNED_IN, false);
    }

    public void setPlayerMode(boolean playerMode) {
        putBoolean(KEY_PLAYER_MODE, playerMode);
    }

    public boolean isPlayerMode() {
        return preferences.getBoolean(KEY_PLAYER_MODE, false);
    }

    public void setAppEnabled(boolean appEnabled) {
        putBoolean(KEY_APP_ENABLED, appEnabled);
    }

    /**
     * Reads the flag that setAppEnabled writes; both use KEY_APP_ENABLED despite their different
     * names.
     */
    public boolean isRoleAllowed() {
        return preferences.getBoolean(KEY_APP_ENABLED, false);
    }

    // ---------- analytics client ----------

    public void setClientRegistered(boolean clientRegistered) {
        putBoolean(KEY_CLIENT_REGISTERED, clientRegistered);
    }

    public boolean isClientRegistered() {
        return preferences.getBoolean(KEY_CLIENT_REGISTERED, false);
    }

    public void setAppClientId(String appClientId) {
        putString(KEY_APP_CLIENT_ID, appClientId);
    }

    public String getAppClientId() {
        return preferences.getString(KEY_APP_CLIENT_ID, null);
    }

    /**
     * The client secret, the key that signs every analytics push.
     */
    public void setAppClientSecret(String appClientSecret) {
        putString(KEY_APP_CLIENT_SECRET, appClientSecret);
    }

    /**
     * getSignatureKey and getSessionId return this same stored secret.
     */
    public String getAppSecret() {
        return preferences.getString(KEY_APP_CLIENT_SECRET, null);
    }

    public String getSignatureKey() {
        return getAppSecret();
    }

    public String getSessionId() {
        return getAppSecret();
    }

    /**
     * The client code prefix, such as "mgMobAndroidPlayer_v"; callers append the version.
     */
    public void setPlayerVersion(String playerVersion) {
        // Stored under client_code, so getClientCode returns exactly the prefix saved here; null
        // removes it.
        putString(KEY_CLIENT_CODE, playerVersion);
    }

    public String getClientCode() {
        return preferences.getString(KEY_CLIENT_CODE, null);
    }

    public void setApplicationId(String applicationId) {
        putString(KEY_APPLICATION_ID, applicationId);
    }

    public String getApplicationId() {
        return preferences.getString(KEY_APPLICATION_ID, null);
    }

    public String getAppCode() {
        return getApplicationId();
    }

    // ---------- current screen ----------

    /**
     * Stores the class name of the host activity last shown; tours name their screen the same way
     * in tour_url.
     */
    public void setLastActivityName(String activityName) {
        // Stored under current_url, which getCurrentUrl reads back; a null name removes it.
        putString(KEY_CURRENT_URL, activityName);
    }

    public String getCurrentUrl() {
        return preferences.getString(KEY_CURRENT_URL, null);
    }

    // ---------- organization ----------

    /**
     * The applications of the organization as JSON text keyed by application_id, or null when none
     * is stored.
     */
    public String getOrgJson() {
        return preferences.getString(KEY_ORG_JSON, null);
    }

    public void setOrgJson(String orgJson) {
        putString(KEY_ORG_JSON, orgJson);
    }

    public OrgJsonResponse getOrgJsonResponse() {
        String json = preferences.getString(KEY_ORG_JSON_RESPONSE, null);
        // Parsed fresh on each call; with nothing stored the result is null, not an empty
        // response, unlike getTours.
        return json == null ? null : gson.fromJson(json, OrgJsonResponse.class);
    }

    /**
     * Setting null removes the stored response.
     */
    public void setOrgJsonResponse(OrgJsonResponse orgJsonResponse) {
        putJson(KEY_ORG_JSON_RESPONSE, orgJsonResponse);
    }

    public String getLastUpdatedTime() {
        // Kept as text, and removed together with the organization data by clearPreviousSession.
        return preferences.getString(KEY_LAST_UPDATED_TIME, null);
    }

    public void setLastUpdatedTime(String lastUpdatedTime) {
        putString(KEY_LAST_UPDATED_TIME, lastUpdatedTime);
    }

    // ---------- tours and categories ----------

    /**
     * A new mutable list on every call, empty when nothing is stored; changes reach the store only
     * through setTours.
     */
    public List<Tour> getTours() {
        // The anonymous TypeToken subclass keeps the element type at runtime, so Gson builds Tour
        // objects instead of maps.
        return getList(KEY_TOURS, new TypeToken<ArrayList<Tour>>() {});
    }

    public List<Tour> loadTours() {
        return getTours();
    }

    public void setTours(List<Tour> tours) {
        putJson(KEY_TOURS, tours);
    }

    public List<CategoryData> getCategories() {
        return getList(KEY_CATEGORIES, new TypeToken<ArrayList<CategoryData>>() {});
    }

    public void setCategories(List<CategoryData> categories) {
        putJson(KEY_CATEGORIES, categories);
    }

    /**
     * True when the stored tours hold a guide, that is a tour that is not a smart tip.
     */
    public boolean isGuideActive() {
        for (Tour tour : getTours()) {
            // A tour without a type counts as neither guide nor smart tip. Example: types [null,
            // "smartTip"] make isGuideActive false and isTooltipActive true.
            if (tour.getTour_type() != null && !tour.getTour_type().contains(SMART_TIP_TYPE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the stored tours hold a smart tip.
     */
    public boolean isTooltipActive() {
        for (Tour tour : getTours()) {
            if (tour.getTour_type() != null && tour.getTour_type().contains(SMART_TIP_TYPE)) {
                return true;
            }
        }
        return false;
    }

    // ---------- notification statuses ----------

    /**
     * The notification statuses: a new JSONObject keyed by tour_id whose values are NotificationStatus
     * JSON text, empty when nothing is stored. Changes reach the store only through a save method.
     */
    public JSONObject loadNotificationStatuses() {
        String json = preferences.getString(KEY_NOTIFICATION_STATUSES, null);
        if (json == null) {
            return new JSONObject();
        }
        try {
            // Stored text that is not a JSON object falls back to an empty object instead of
            // throwing.
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public JSONObject getNotificationList() {
        return loadNotificationStatuses();
    }

    public JSONObject getNotificationStatusList() {
        return loadNotificationStatuses();
    }

    public JSONObject getToursJson() {
        return loadNotificationStatuses();
    }

    /**
     * Replaces the whole stored text at once. A change to one tour means saving the full object,
     * for example loadNotificationStatuses().put(id, status).toString(); null removes the key.
     */
    public void saveNotificationStatuses(String statuses) {
        putString(KEY_NOTIFICATION_STATUSES, statuses);
    }

    public void saveNotificationStatusList(String statuses) {
        saveNotificationStatuses(statuses);
    }

    // ---------- helpers ----------

    private <T> List<T> getList(String key, TypeToken<ArrayList<T>> type) {
        String json = preferences.getString(key, null);
        List<T> list = json == null ? null : gson.fromJson(json, type.getType());
        // A null parse result is replaced as well, so callers get a list in every case.
        return list == null ? new ArrayList<T>() : list;
    }

    private void putString(String key, String value) {
        // Null removes the key instead of storing null, so getString's default applies again and
        // contains turns false.
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    private void putJson(String key, Object value) {
        // Example: putJson(KEY_TOURS, an empty list) stores "[]", while putJson(KEY_TOURS, null)
        // removes the key; getTours returns an empty list either way.
        putString(key, value == null ? null : gson.toJson(value));
    }
}
