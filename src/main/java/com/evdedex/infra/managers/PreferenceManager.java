/*
 * Reads and writes long, string and string-set values in one private SharedPreferences file, each
 * key prefixed with a brand id so the same key is kept apart per brand. All access goes through
 * the single instance. Each call looks the file up afresh from the Infra instance's application
 * context, so that context must be set before the first call. Writes use apply, which updates the
 * in-memory values at once and saves to disk in the background.
 */
package com.evdedex.infra.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdedex.infra.Infra;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's stored values, kept per brand in the app's private preferences.
 */
public class PreferenceManager {

    private static final String PREFERENCES_NAME = "evdedex_messaging_preferences";

    private static final PreferenceManager sInstance = new PreferenceManager();

    private PreferenceManager() {
    }

    public static PreferenceManager getInstance() {
        return sInstance;
    }

    public long getLongValue(String key, String brandId, long defaultValue) {
        return preferences().getLong(keyOf(key, brandId), defaultValue);
    }

    public void setLongValue(String key, String brandId, long value) {
        preferences().edit().putLong(keyOf(key, brandId), value).apply();
    }

    public String getStringValue(String key, String brandId, String defaultValue) {
        return preferences().getString(keyOf(key, brandId), defaultValue);
    }

    public void setStringValue(String key, String brandId, String value) {
        preferences().edit().putString(keyOf(key, brandId), value).apply();
    }

    public Set<String> getStringSet(String key, String brandId, Set<String> defaultValue) {
        Set<String> values = preferences().getStringSet(keyOf(key, brandId), null);
        // The stored set must not be changed by callers, so they get a copy.
        return values == null ? defaultValue : new HashSet<>(values);
    }

    public void setStringsSet(String key, String brandId, Set<String> values) {
        // The copy is what gets stored, so a caller changing its set after this call does not
        // change the saved value; a null set throws NullPointerException here.
        preferences().edit().putStringSet(keyOf(key, brandId), new HashSet<>(values)).apply();
    }

    /**
     * Example: brand "123" and key "lastSeq" give "123_lastSeq"; a null brand id gives
     * "null_lastSeq".
     */
    private static String keyOf(String key, String brandId) {
        return brandId + "_" + key;
    }

    private static SharedPreferences preferences() {
        return Infra.instance.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
