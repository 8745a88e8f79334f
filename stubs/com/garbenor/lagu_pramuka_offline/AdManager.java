/*
 * Stand-in for the ad network, which is not rebuilt: the banner is a plain placeholder that shows
 * the word "Ad".
 */
package com.garbenor.lagu_pramuka_offline;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdManager {

    public static void showBanner(final Activity activity, final LinearLayout adLayout) {
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        adLayout.addView(banner);
    }

    public static void onScreenCreated() {
    }
}
