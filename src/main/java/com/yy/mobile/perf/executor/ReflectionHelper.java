/*
 * Reads a field declared directly on an object's class by reflection, private fields included, and
 * returns null after logging when the lookup or read fails.
 */
package com.yy.mobile.perf.executor;

import android.util.Log;

import java.lang.reflect.Field;

public final class ReflectionHelper {
    public static Object getFieldValue(Object obj, String fieldName) {
        // obj must be non-null, since getClass runs outside the try; getDeclaredField searches
        // only the runtime class, not its superclasses.
        Class cls = obj.getClass();
        Object ret = null;
        try {
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            ret = field.get(obj);
        } catch (NoSuchFieldException e) {
            Log.e("ReflectionHelper", "Empty Catch on getFieldValue", e);
        } catch (Exception e) {
            Log.e("ReflectionHelper", "Empty Catch on getFieldValue", e);
        }
        return ret;
    }
}
