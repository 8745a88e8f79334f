package com.garbenor.lagu_pramuka_offline;

import android.content.Context;
import android.content.Intent;

public class ShareUtils {

    /**
     * Shares the app: its name and its store link, built from the package name.
     */
    public static Intent createShareIntent(final Context context) {
        String appName = context.getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.putExtra(Intent.EXTRA_TEXT, appName
                + " https://play.google.com/store/apps/details?id=" + context.getPackageName());
        return intent;
    }
}
