/*
 * Looks up the title of the screen at a position in the activity_000_classes array through a
 * string resource whose name is built from the class name at run time, and falls back to the app
 * name.
 */
package com.Lannevio.top.music;

import android.content.Context;

public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The title of the activity at index in activity_000_classes, read from the string
     * "&lt;class&gt;_activity_title"; the app name when there is none.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // getIdentifier returns 0 when no string has that name, so a class "Home" without a
            // "Home_activity_title" string gets the app name, as does any index outside the array,
            // including a negative one.
            int resId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (resId != 0) {
                return context.getString(resId);
            }
        }
        return context.getString(R.string.app_name);
    }
}
