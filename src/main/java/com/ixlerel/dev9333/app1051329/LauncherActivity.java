/*
 * Builds the start screen from two parallel string arrays. launcher_titles fills the rows, and
 * launcher_classes holds, at the same index, the class name of the activity each row starts. The
 * other overrides answer the AndromoActivity base's questions about the toolbar, parent
 * navigation, window colour and analytics.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the app's screens by their titles and starts the one tapped.
 */
public class LauncherActivity extends AndromoActivity {
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // launcher_classes must have an entry for every title, because a tap indexes it by the
        // row's position.
        final String[] classes = getResources().getStringArray(R.array.launcher_classes);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName with a Context looks up the class in this app's package, so each
                // entry must name an activity of this app that the manifest declares.
                startActivity(new Intent().setClassName(LauncherActivity.this, classes[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        // onCreate looks up R.id.list after super.onCreate returns, so launcher_main must contain
        // that ListView.
        setContentView(R.layout.launcher_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }
}
