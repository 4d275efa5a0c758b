/*
 * Collects static helpers for app-wide Android tasks: unit conversion between dp/px/sp, API-level
 * checks and package version lookups. It also reads manifest meta-data, toggles the soft keyboard,
 * and builds a time-based code. Package and system-service lookups go through ELApplication's
 * context, so they need the application to be initialized first.
 */
package com.draverex.niaoda.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.log.Logger;

import java.util.List;

/**
 * @category APP常用工具类
 * 
 */
@SuppressWarnings("deprecation")
public class AppUtil {

	/**
	 * dp转px
	 */
	public static int dp2px(Context context, float dpValue) {
		// Adding 0.5f before the int cast rounds non-negative results to nearest: 3dp at density
		// 1.5 gives 4.5 + 0.5 = 5px.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2sp(Context context, float pxValue) {
		// Same rounding with the font-scaled density: 30px at scaledDensity 2.0 gives 15.5,
		// truncated to 15sp.
		return (int) (pxValue / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}
	
	/**
	 * SDK版本是否大于或等于Lollipop
	 * 
	 * @return
	 */
	public static boolean isAboveLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	/**
	 * 取得versionName
	 */
	public static String getVersionName() {
		// Stays "1.0" when the package lookup throws.
		String versionName = "1.0";
		PackageInfo pInfo;
		try {
			pInfo = ELApplication.getAppContext().getPackageManager()
					.getPackageInfo(ELApplication.getAppContext().getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * 取得versionCode
	 */
	public static int getVersionCode() {
		// Stays 0 when the package lookup throws.
		int versionCode = 0;
		PackageInfo pInfo;
		try {
			pInfo = ELApplication.getAppContext().getPackageManager()
					.getPackageInfo(ELApplication.getAppContext().getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
     * 获取配置文件中的值，该值有可能使我们配置在AndroidManifest.xml文件中，如果原来的没获取到则使用新值
     * 
     * @param key
     *            配置的关建值
     * @param newValue
     *            获取不到原来值时，获取最新的值
     * @return
     */
    public static String getMetaDataOrDefault(String key, String newValue) {
        // Only a missing key (null) falls back to newValue.
        String newData = getMetaData(key);
        return newData != null ? newData : newValue;
    }

    private static String getMetaData(String key) {
        String msg = null;
        Object value = null;
        PackageManager packageManager = ELApplication.getAppContext().getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(ELApplication.getAppContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                // metaData is null when the manifest declares none, so the key is only read when
                // it exists.
                value = applicationInfo.metaData.get(key);
            }

        } catch (PackageManager.NameNotFoundException e) {
            Logger.info("Could not read the name in the manifest file.", e);
        }

        if (value != null) {
            // Non-string meta-data is returned as text, e.g. an integer 100 becomes "100".
            msg = value.toString();
        }

        return msg;
    }
    
    public static boolean isEmpty(final List<?> list) {
        return list == null || list.isEmpty();
    }
    
    /**
     * 隐藏软键盘
     */
    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) ELApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides only when the input method reports itself active; a null view does nothing.
            if (manager.isActive()) {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * 显示系统软键盘
     */
    public static void showKeyboard(View view) {
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) ELApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(view, 0);
        }
    }
    
    public static String generateSecurityCode() {
    	
        StringBuffer sb = new StringBuffer();
        // Second granularity: calls within the same second produce identical codes.
        long timestamp = System.currentTimeMillis() / 1000;
        String security_code = String.valueOf(timestamp);
        security_code = DigestUtil.hexDigest(security_code);
        // The second hash runs over the first digest plus a fixed suffix; the plain seconds value
        // is prefixed with "_" so the digest can be recomputed from the string itself.
        security_code = DigestUtil.hexDigest(security_code+"SECURITY_SALT_PLACEHOLDER");
        //格式化成字串型式 
        sb.append(String.valueOf(timestamp)).append("_").append(security_code);
        
        return sb.toString();
    }
    
}
