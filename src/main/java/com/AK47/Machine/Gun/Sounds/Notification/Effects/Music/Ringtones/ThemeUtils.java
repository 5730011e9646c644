package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values from the themes of the app's screens.
 */
final class ThemeUtils
{

    private ThemeUtils() {
    }

    /**
     * The theme of the screen with the class name, relative to the package; the app's theme when
     * the screen has none of its own.
     */
    static Resources.Theme getThemeForActivity(Context context, String className) {
        int themeId;
        try {
            themeId = context.getPackageManager().getActivityInfo(
                    new ComponentName(context, context.getPackageName() + "." + className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // An activity that isn't in the manifest falls back to the application's theme.
            themeId = context.getApplicationInfo().theme;
        }
        return getThemeData(context, themeId);
    }

    /**
     * The resource id that the theme gives the attribute, or 0.
     */
    static int getResourceIdFromAttribute(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        return (theme.resolveAttribute(attr, value, true) ? value.resourceId : 0);
    }

    /**
     * The theme that the context's theme names in the attribute, or 0.
     */
    static int resolveToolbarTheme(Context context, int attr) {
        return getResourceIdFromAttribute(context.getTheme(), attr);
    }

    static Resources.Theme getThemeData(Context context, int themeResId) {
        // The theme is built fresh from resources, so the context's own theme does not leak into
        // it.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        // Opaque white when the theme has no primary text color.
        return getColor(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    static int getSecondaryColor(Resources.Theme theme, int fallbackColor) {
        return getColor(theme, android.R.attr.textColorSecondary, fallbackColor);
    }

    static int getAttrColor(Context context, int attr) {
        // 0, fully transparent, when the attribute is missing.
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallbackColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, fallbackColor);
        } finally {
            // The TypedArray is recycled even when getColor throws.
            values.recycle();
        }
    }
} // class ThemeUtils
