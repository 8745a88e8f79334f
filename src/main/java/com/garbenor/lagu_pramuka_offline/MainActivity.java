package com.garbenor.lagu_pramuka_offline;

/**
 * The root dashboard screen, started by the launcher.
 */
public class MainActivity extends DashboardActivity {

    @Override
    protected boolean isRootScreen() {
        return true;
    }

    @Override
    protected boolean showsAds() {
        return true;
    }
}
