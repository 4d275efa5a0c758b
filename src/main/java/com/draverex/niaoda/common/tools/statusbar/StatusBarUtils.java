/*
 * Status bar helpers: pick a status-bar tint routine by API level, switch status-bar icons between
 * dark and light through vendor window flags reached by reflection, and read the status bar
 * height. The vendor routines return false instead of throwing when their flags or methods are not
 * found.
 */
package com.draverex.niaoda.common.tools.statusbar;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * <p>状态栏相关方法</p>
 */

public class StatusBarUtils {

    /**
     * 修改小米手机状态栏字体颜色
     */
    public static boolean MIUISetStatusBarLightMode(Activity activity, boolean dark) {
        boolean result = true;
        Class<? extends Window> clazz = activity.getWindow().getClass();
        try {
            int darkModeFlag;
            // The flag and setExtraFlags exist only on some vendor builds; elsewhere the lookup
            // throws and the result becomes false.
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
            // The second argument is the mask, so passing the flag sets it and passing 0 clears
            // it.
            extraFlagField.invoke(activity.getWindow(), dark ? darkModeFlag : 0, darkModeFlag);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 修改魅族手机状态栏字体颜色
     */
    public static boolean setMeizuStatusBarDarkMode(Activity activity, boolean darkIcons) {
        if (activity == null) {
            return false;
        }
        boolean value = true;
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // Both fields are looked up by name on the platform LayoutParams class and exist only
            // on some vendor builds.
            Field darkFlag = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class
                    .getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // The flag is a static field, so getInt takes null; the bit is set for dark icons and
            // cleared otherwise, leaving other bits unchanged.
            int bit = darkFlag.getInt(null);
            int value2 = meizuFlags.getInt(lp);
            if (darkIcons) {
                value2 |= bit;
            } else {
                value2 &= ~bit;

            }
            meizuFlags.setInt(lp, value2);
            // Writing the attributes back applies the changed flags to the window.
            activity.getWindow().setAttributes(lp);

        } catch (Exception e) {
            value = false;
        }

        return value;
    }


    /**
     * 设置状态栏字体颜色（dark 为 true 时使用深色字体）
     */
    public static void setStatusBarDarkMode(Activity activity, boolean dark) {
        // 6.0及以下版本
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // A case-sensitive substring match on the manufacturer, applied only up to API 23;
            // other devices get no change.
            String MANUFACTURER_MIUI = "mi";
            if (Build.MANUFACTURER.contains(MANUFACTURER_MIUI)) {
                // 小米
                MIUISetStatusBarLightMode(activity, dark);
            } else if (Build.BRAND.contains("mei")) {
                // 魅族
                setMeizuStatusBarDarkMode(activity, dark);
            }

        }
    }

    /**
     * 设置沉浸式状态栏
     */
    public static void setStatusBarColor(@NonNull Activity activity, @ColorInt int color) {
        // Below API 19 nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 5.0版本使用
            StatusBarCompatLollipop.setStatusBarColor(activity, color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 4.4版本使用
            StatusBarCompatKitKat.setStatusBarColor(activity, color);
        }
    }

    /**
     * 获取statusBarHeight
     *
     * @return statusBarHeight
     */
    public static int getStatusBarHeight(Resources res) {
        int result;
        // Looks up the platform's own dimension by name; an id of 0 means not found.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            // 通过资源ID获取状态栏高度
            result = res.getDimensionPixelSize(resourceId);
        } else {
            // 获取失败，用算法计算状态栏高度
            // 放大倍率
            float density = res.getDisplayMetrics().density;
            // Android6.0及以上版本
            int statusBarDefaultDp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;
            // 通过公式计算出状态栏高度
            result = (int) Math.ceil(statusBarDefaultDp * density);
        }

        // Fallback example at density 3.0: 24 dp gives 72 px on API 23 and later, 25 dp gives 75
        // px on older ones.
        return result;
    }

}
