package com.garbenor.lagu_pramuka_offline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the list screens: a RecyclerView laid out by a ColumnGridLayoutManager above the ad
 * layout, with the Up button on.
 */
abstract public class AndromoRecyclerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 3));
    }

    /**
     * The app's screens, class names relative to the package.
     */
    protected String[] getScreenClasses() {
        return getResources().getStringArray(R.array.screen_classes);
    }
}
