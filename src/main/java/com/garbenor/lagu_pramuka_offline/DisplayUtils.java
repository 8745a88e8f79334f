/*
 * Reads display facts from resources: a boolean column-fitting flag and the display's smaller
 * pixel dimension.
 */
package com.garbenor.lagu_pramuka_offline;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    public static boolean shouldFitColumns(final Context context) {
        return context.getResources().getBoolean(R.bool.fit_columns);
    }

    /**
     * The display's smaller side in pixels, its width in portrait.
     */
    public static int getBaseWidth(final Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The minimum does not depend on orientation: a 1080x1920 display gives 1080 either way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
