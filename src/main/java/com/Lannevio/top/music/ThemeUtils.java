/*
 * Reads values from a context's current theme: resource ids through resolveAttribute, colours
 * through obtainStyledAttributes with a fallback, and wraps contexts in another theme.
 */
package com.Lannevio.top.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id the theme gives attr, or 0 when it gives none.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final resource; the call returns false when
        // the theme does not define attr.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resourceId stays 0 when the attribute resolves to a literal value rather than a
            // resource.
            return value.resourceId;
        }
        return 0;
    }

    public static Context themedContext(Context context, int themeId) {
        // Views inflated through the wrapper use themeId layered over the original context's
        // theme.
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getColor(Context context, int attr) {
        // The fallback 0 is fully transparent black.
        return getColor(context, attr, 0);
    }

    public static int getTextColor(Context context) {
        // Opaque black is used when the theme gives no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // A one-element attribute array, which is why the colour is read at index 0.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // recycle sits in finally so the array is returned even when getColor throws; it must
            // not be read after this.
            array.recycle();
        }
    }
}
