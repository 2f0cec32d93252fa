package com.evdedex.infra.configuration;

import android.content.res.Resources;

import com.evdedex.infra.Infra;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's settings: the values of the app's resources (bool, integer, string) by resource id.
 * A value given through {@code set} overrides the resource for the rest of the process.
 */
public class Configuration {

    /**
     * Concurrent, so set and get may run on different threads; overrides last for the process.
     */
    private static final Map<Integer, Object> sOverrides = new ConcurrentHashMap<>();

    public static boolean getBoolean(int resId) {
        Object value = sOverrides.get(resId);
        // An override wins only if it is a Boolean; getInteger and getString always read the
        // resources.
        return value instanceof Boolean ? (Boolean) value : resources().getBoolean(resId);
    }

    public static int getInteger(int resId) {
        return resources().getInteger(resId);
    }

    public static String getString(int resId) {
        return resources().getString(resId);
    }

    public static void set(int resId, boolean value) {
        sOverrides.put(resId, value);
    }

    /**
     * Maps each id declared in a generated resource class (such as {@code R.bool}) to its name.
     */
    public static HashMap<Integer, String> scanXmlIdsAndNames(Class<?> rClass) {
        HashMap<Integer, String> idsAndNames = new HashMap<>();
        for (Field field : rClass.getDeclaredFields()) {
            // Only static int fields are ids; int[] fields, such as styleable arrays, are skipped.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                try {
                    idsAndNames.put(field.getInt(null), field.getName());
                } catch (IllegalAccessException ignored) {
                    // not a public id
                }
            }
        }
        return idsAndNames;
    }

    private static Resources resources() {
        // Needs Infra.init to have run; before that the Context is null and this throws
        // NullPointerException.
        return Infra.instance.getApplicationContext().getResources();
    }
}
