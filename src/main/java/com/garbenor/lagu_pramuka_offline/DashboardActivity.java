/*
 * Base activity for dashboard screens. On creation it hides the up button on the root screen, or
 * on other screens finds this screen's position in getScreenClasses, then shows a banner ad when
 * the subclass asks for one. Its options menu adds an always-visible share action that opens
 * ShareUtils' share intent. Other menu items go to MenuHandler before the default handling.
 */
package com.garbenor.lagu_pramuka_offline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

abstract public class DashboardActivity extends AndromoRecyclerActivity {
    private ImageView imageView;
    /**
     * Position of this screen in getScreenClasses, or -1 on the root screen or when its class is
     * not listed.
     */
    int index = -1;

    protected abstract boolean isRootScreen();
    protected abstract boolean showsAds();


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (isRootScreen()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        } else if (index == -1) {
            // Each entry is prefixed with the app's package name and a dot, then compared with the
            // runtime class name, so entries are written relative to that package. The first match
            // wins.
            String[] screenClasses = getScreenClasses();
            String currentClass = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            for (int i = 0, size = screenClasses.length; i < size;
                 i++) {
                String screenClass = packagePrefix + screenClasses[i];
                if (currentClass.equals(screenClass)) {
                    index = i;
                    break;
                }
            }

        }


        if (showsAds()) {
            LinearLayout adLayout = findViewById(R.id.contentAdLayout);
            AdManager.showBanner(this, adLayout);
        }
        // Called on every screen creation, whether or not this screen shows a banner.
        AdManager.onScreenCreated();
        
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        if (menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }


        // Added in code after the inflated items; its icon and always-shown flag are set here.
        MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The share item is handled here, so MenuHandler never sees it.
        if (item.getItemId() == R.id.share) {
            startActivity(ShareUtils.createShareIntent(this));
            return true;
        }
        return MenuHandler.handleItemSelected(this, item) ||
                super.onOptionsItemSelected(item);
    }



    @Override
    public void onPause() {
        super.onPause();
    }



    @Override
    public void onResume() {
        super.onResume();
    }



    @Override
    public void onStart() {
        super.onStart();
    }



    @Override
    public void onStop() {
        super.onStop();
    }


}
