/*
 * Gives static access to app settings kept in one shared Papyrus store. The settings are login
 * data, language, push token and categories, read modules, flags, and filter maps stored as JSON
 * strings. setup hands a context and unique id to that store, and every getter and setter then
 * uses the same instance under the private key names below. Filter maps go through JSONObject, so
 * setFilterDict and getFilterDict round-trip string-to-string maps.
 */
package ch.nth.android.apload.common.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import ch.nth.android.papyrus.Papyrus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class Prefs {

    /**
     * These keys are private, so these settings are reached only through the accessors here,
     * unlike the public filter keys below.
     */
    private static final String IS_FIRST_RUN = "is_first_run";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String ACCESS_COOKIE = "access_cookie";
    private static final String CURRENT_LANGUAGE = "current_language";
    private static final String USER_FULL_NAME = "user_full_name";
    private static final String USER_NAME = "user_name";
    private static final String USER_PASSWORD = "user_password";
    private static final String PUSH_TOKEN = "push_token";
    private static final String PUSH_CATEGORIES = "push_categories";
    private static final String READ_MODULES = "read_modules";

    public static final String EVENT_FILTER_DICT = "event_filter_dict";
    public static final String CONTACT_FILTER_DICT = "contact_filter_dict";
    public static final String BLOG_FILTER_DICT = "blog_filter_dict";

    private static final String REFRESH_LIST = "refresh_list";

    private static final Papyrus mPapyrus = new Papyrus();

    /**
     * Each value is overwritten with an empty string rather than removed, and isAuthorized treats
     * an empty token as logged out.
     */
    public static void clearAuthorizationData() {
        setAccessToken("");
        setUserFullName("");
        setUserName("");
        setAccessCookie("");
        setUserPassword("");
    }

    public static String getAccessCookie() {
        return mPapyrus.getString(ACCESS_COOKIE);
    }

    public static String getAccessToken() {
        return mPapyrus.getString(ACCESS_TOKEN);
    }

    /**
     * Missing data reads as "{}", which yields an empty map, and the method returns null for it.
     * For example, a stored {"city":"Bern"} gives a map of city to Bern. A non-string value throws
     * ClassCastException, which is caught, so the map keeps only the entries read before it, or
     * becomes null if there were none.
     */
    public static HashMap<String, String> getFilterDict(String type){

        HashMap<String, String> filterDict = new HashMap<>();

        JSONObject jsonObject;
        try {
            String dict = mPapyrus.getString(type, new JSONObject().toString());
            jsonObject = new JSONObject(dict);
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()){
                String key = iterator.next();
                String value = (String) jsonObject.get(key);
                filterDict.put(key, value);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return (filterDict.size() > 0) ? filterDict : null;
    }

    public static String getLanguage() {
        // Falls back to "de" when no language has been stored.
        return mPapyrus.getString(CURRENT_LANGUAGE, "de");
    }

    public static Set<String> getPushCategories() {
        return mPapyrus.getStringSet(PUSH_CATEGORIES);
    }

    public static String getPushToken() {
        return mPapyrus.getString(PUSH_TOKEN);
    }

    public static Set<String> getReadModules() {
        return mPapyrus.getStringSet(READ_MODULES);
    }

    public static String getUserFullName() {
        return mPapyrus.getString(USER_FULL_NAME);
    }

    public static String getUserPassword() {
        return mPapyrus.getString(USER_PASSWORD);
    }

    public static String getUsername() {
        return mPapyrus.getString(USER_NAME);
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a missing or cleared token both count as
     * not authorized.
     */
    public static boolean isAuthorized() {
        return !TextUtils.isEmpty(getAccessToken());
    }

    public static boolean isFirstRun() {
        // Defaults to true, so a fresh install reports first run until setFirstRun(false) is
        // called.
        return mPapyrus.getBoolean(IS_FIRST_RUN, true);
    }

    public static boolean isModuleRead(String moduleId) {
        return mPapyrus.getStringSet(READ_MODULES).contains(moduleId);
    }

    public static boolean isRefreshList() {
        return mPapyrus.getBoolean(REFRESH_LIST, false);
    }

    public static void setAccessCookie(String accessCookie) {
        mPapyrus.setString(ACCESS_COOKIE, accessCookie);
    }

    public static void setAccessToken(String accessToken) {
        mPapyrus.setString(ACCESS_TOKEN, accessToken);
    }

    /**
     * Serializes the map to JSON text and removes the old value before writing the new one under
     * the same key.
     */
    public static void setFilterDict(HashMap<String, String> options, String type){

        JSONObject jsonObject = new JSONObject(options);
        String dict = jsonObject.toString();

        mPapyrus.remove(type);
        mPapyrus.setString(type, dict);
    }

    public static void setFirstRun(boolean isFirstRun) {
        mPapyrus.setBoolean(IS_FIRST_RUN, isFirstRun);
    }

    public static void setLanguage(String language) {
        // Lowercases the code, so "EN" is stored as "en"; a null argument throws
        // NullPointerException.
        mPapyrus.setString(CURRENT_LANGUAGE, language.toLowerCase());
    }

    public static void setPushCategories(Set<String> pushCategories) {
        mPapyrus.setStringSet(PUSH_CATEGORIES, pushCategories);
    }

    public static void setPushToken(String pushToken) {
        mPapyrus.setString(PUSH_TOKEN, pushToken);
    }

    public static void setReadModules(Set<String> readModules) {
        mPapyrus.setStringSet(READ_MODULES, readModules);
    }

    public static void setRefreshList(boolean refreshList) {
        mPapyrus.setBoolean(REFRESH_LIST, refreshList);
    }

    public static void setUserFullName(String fullName) {
        mPapyrus.setString(USER_FULL_NAME, fullName);
    }

    public static void setUserName(String userName) {
        mPapyrus.setString(USER_NAME, userName);
    }

    public static void setUserPassword(String userPassword) {
        mPapyrus.setString(USER_PASSWORD, userPassword);
    }

    public static void setup(@NonNull Context context, String uniqueId) {
        mPapyrus.setup(context, uniqueId);
    }
}
