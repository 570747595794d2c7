/*
 * Stores and reads typed values in a private SharedPreferences file named after the package,
 * picking the typed accessor from the runtime type of the value or default. getInstance must be
 * called before the default-file methods, because only the constructor sets prefsName. The *In
 * variants take any file name instead. Writes go through EditorCompat, which uses apply when it is
 * available and commit otherwise.
 */
package com.obriBex.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPrefsUtils {
    private static Context context;
    private static SharedPrefsUtils instance;

    /**
     * Set by the constructor to the package name plus "_share_data".
     */
    public static String prefsName = "";

    public static SharedPrefsUtils getInstance(Context context) {
        // The first context passed wins; later calls with other contexts return the same instance.
        if (instance == null) {
            instance = new SharedPrefsUtils(context);
            // The application context, so an Activity passed first is not held for the process.
            SharedPrefsUtils.context = context.getApplicationContext();
        }
        return instance;
    }
    private SharedPrefsUtils (Context context) {
        this.context = context.getApplicationContext();
        prefsName = this.context.getPackageName() + "_share_data";
    }

    public static void putValue(Context context, String key, Object value) {
        putValueIn(context, prefsName,key, value);
    }

    /**
     * 存
     *
     * @param context  context
     * @param key      String
     * @param object   Object
     * @param prefsName String
     */
    public static void putValueIn(Context context ,String prefsName , String key, Object object) {
        SharedPreferences pre = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        // Types are checked in this order; any other object is stored as its toString text, and a
        // null value throws in that branch.
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }
        EditorCompat.applyOrCommit(editor);
    }

    /**
     * 取
     *
     * @param context  context
     * @param key      String
     * @param defaultObj Object
     * @return
     */
    public static Object getValue(Context context, String key, Object defaultObj) {
        return getValueIn(context, prefsName,key, defaultObj);
    }

    /**
     * 取
     *
     * @param context    context
     * @param prefsName String
     * @param key        String
     * @param defaultObj Object
     * @return
     */
    public static Object getValueIn(Context context,String prefsName, String key, Object defaultObj) {
        // The default's runtime type picks the getter, so a default of 0 reads an int; a null or
        // unsupported default returns null without reading, and a key stored under another type
        // makes SharedPreferences throw ClassCastException.
        SharedPreferences pre = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (defaultObj instanceof String) {
            return pre.getString(key, (String) defaultObj);
        } else if (defaultObj instanceof Integer) {
            return pre.getInt(key, (Integer) defaultObj);
        } else if (defaultObj instanceof Boolean) {
            return pre.getBoolean(key, (Boolean) defaultObj);
        } else if (defaultObj instanceof Float) {
            return pre.getFloat(key, (Float) defaultObj);
        } else if (defaultObj instanceof Long) {
            return pre.getLong(key, (Long) defaultObj);
        } else {
            return null;
        }
    }

    /**
     * 清除默认存储文件中的数据
     *
     * @param context context
     */
    public static void clearDefault(Context context) {
        clearFile(context, prefsName);
    }

    /**
     * 通过文件名清除文件数据
     *
     * @param context  context
     * @param fileName String
     */
    public static void clearFile(Context context, String fileName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clearing and then saving removes every key in the file.
        editor.clear();
        EditorCompat.applyOrCommit(editor);
    }

    private static class EditorCompat {
        /**
         * Looked up once when the class loads; null when Editor has no apply method.
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            Method m = null;
            try {
                m = SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }
            return m;
        }

        /**
         * apply writes to disk asynchronously; if the lookup failed or the reflective call throws,
         * the synchronous commit runs instead, so the edit is still saved.
         */
        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
            editor.commit();
        }
    }
}
