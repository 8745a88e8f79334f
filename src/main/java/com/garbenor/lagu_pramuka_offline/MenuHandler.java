package com.garbenor.lagu_pramuka_offline;

import android.app.Activity;
import android.view.MenuItem;

public class MenuHandler {

    /**
     * Handles the Up button, which finishes the screen. Returns false for any other item.
     */
    public static boolean handleItemSelected(final Activity activity, final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
