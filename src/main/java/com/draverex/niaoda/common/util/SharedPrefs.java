/*
 * Wraps SharedPreferences with typed getters and setters, each opening the named preferences file
 * in private mode through ELApplication's context. Every setter writes immediately with commit, so
 * it blocks until the value is stored. The overloads without a file name delegate to one fixed
 * default file, letting most callers pass only a key.
 */
package com.draverex.niaoda.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.draverex.niaoda.common.ELApplication;

/**
 * SharedPreferences的简单封装
 */
public class SharedPrefs {
	
    /**
     * Includes the version code so each new version gets a fresh key: versionCode 12 gives
     * "isFirstIn-12", and a failed lookup gives "isFirstIn-0".
     */
    public static String getFirstInKey() {
        return "isFirstIn-" + AppUtil.getVersionCode();
    }

    /**
     * 存储数据
     * 
     * @param fileName
     *            文件名
     * @param key
     *            键
     * @param value
     *            boolean值
     */
    public static void setBoolean(String fileName, String key, boolean value) {
        // commit writes synchronously, so calling it on the main thread waits for storage.
        SharedPreferences prefs = ELApplication.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    

    /**
     * 获取存取的boolean值。
     * 
     * @param fileName
     *            文件名
     * @param key
     *            键
     * @param defaultValue
     *            默认boolean值
     * @return 存取的boolean值，或默认值
     */
    public static boolean getBoolean(String fileName, String key, boolean defaultValue) {
        SharedPreferences prefs = ELApplication.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }
    
    /**
     * 存储long数据
     * 
     * @param fileName
     *            文件名
     * @param key
     *            键
     * @param value
     *            long值
     */
    public static void setLong(String fileName, String key, long value) {
        SharedPreferences prefs = ELApplication.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * 获取存取的long值。
     * 
     * @param fileName
     *            文件名
     * @param key
     *            键
     * @return 存取的long值，否则为0
     */    
    public static long getLong(String fileName, String key) {
        // Missing keys read as 0.
        return getLong(fileName, key, 0);
    }

    /**
     * 获取存取的long值
     * 
     * @param fileName
     *            文件名
     * @param key
     *            键
     * @param defaultValue
     *            默认long值
     * @return 存取的long值，或默认值
     */
    public static long getLong(String fileName, String key, long defaultValue) {
        SharedPreferences prefs = ELApplication.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return prefs.getLong(key, defaultValue);
    }
    
    public static void setString(String fileName, String key, String value) {
        SharedPreferences prefs = ELApplication.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * 获取存取的String值。
     * 
     * @param fileName
     *            文件名
     * @param key
     *            键
     * @return 存取的String值，否则为空字符串
     */
    public static String getString(String fileName, String key) {
        // Missing keys read as "". This two-String overload takes the file name first, unlike
        // setString(String, String), which writes to the default file.
        return getString(fileName, key, "");
    }

    /**
     * 获取存取的String值
     * 
     * @param fileName
     *            文件名
     * @param key
     *            键
     * @param defaultValue
     *            默认String值
     * @return 存取的String值，或默认值
     */
    public static String getString(String fileName, String key, String defaultValue) {
        SharedPreferences prefs = ELApplication.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // getString returns defaultValue only when the key is absent; a stored null is not
        // distinguished here.
        return prefs.getString(key, defaultValue);
    }

    /**
     * 删除存取的值
     *
     * @param fileName
     *            文件名
     * @param key
     *            键
     */
    public static void clear(String fileName, String key) {
        SharedPreferences prefs = ELApplication.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes only this key; other entries in the file stay.
        editor.remove(key);
        editor.commit();
    }
    
    /**
     * 存储int数据
     * 
     * @param fileName
     *            文件名
     * @param key
     *            键
     * @param value
     *            int值
     */
    public static void setInt(String fileName, String key, int value) {
        SharedPreferences prefs = ELApplication.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 获取存取的int值
     * 
     * @param fileName
     *            文件名
     * @param key
     *            键
     * @param defaultValue
     *            默认int值
     * @return 存取的int值，或默认值
     */
    public static int getInt(String fileName, String key, int defaultValue) {
        SharedPreferences prefs = ELApplication.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    /**
     * 存储数据
     * 
     * @param key
     *            键
     * @param value
     *            boolean值
     */
    public static void setBoolean(String key, boolean value) {
        // The default-file variants from here on all use the same fixed file name, so values set
        // here are read back with the matching key-only getters.
        setBoolean("everlive", key, value);
    }

    /**
     * 获取存取的boolean值。
     * 
     * @param key
     *            键
     * @param defaultValue
     *            默认boolean值
     * @return 存取的boolean值，或默认值
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return getBoolean("everlive", key, defaultValue);
    }

    /**
     * 存储数据
     * 
     * @param key
     *            键
     * @param value
     *            long值
     */
    public static void setLong(String key, long value) {
        setLong("everlive", key, value);
    }

    /**
     * 获取存取的long值。
     * 
     * @param key
     *            键
     * @return 存取的long值，否则为0
     */
    public static long getLong(String key) {
        // Missing keys read as 0, as in getLong(fileName, key).
        return getLong("everlive", key, 0);
    }

    /**
     * 保存String值
     * 
     * @param key
     *            键
     * @param value
     *            String值
     */
    public static void setString(String key, String value) {
        setString("everlive", key, value);
    }

    
    public static void setInt(String key, int value) {
    	setInt("everlive", key, value);
    }
    /**
     * 获取存取的int值
     * 
     * @param key
     *            键
     * @param defaultValue
     *            默认int值
     * @return 存取的int值，或默认值
     */
	public static int getInt(String key, int defaultValue) {
		return getInt("everlive", key, defaultValue);
	}
}
