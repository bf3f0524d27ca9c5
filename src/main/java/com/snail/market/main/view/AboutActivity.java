/*
 * Shows the app version on the about page. onCreate reads the versionName from the package manager
 * into a formatted string, and setupToolbar puts the page title in a custom toolbar whose back
 * area finishes the activity.
 */
package com.snail.market.main.view;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.snail.market.R;

/**
 * 关于：应用名称与版本号
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupToolbar(getString(R.string.menu_about));

        TextView versionView = (TextView) findViewById(R.id.about_version);
        // Starts empty so the text still formats if the lookup fails.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // versionName fills the format argument of app_version.
        versionView.setText(getString(R.string.app_version, versionName));
    }

    private void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView header = (TextView) findViewById(R.id.toolbar_title);
        LinearLayout backView = (LinearLayout) findViewById(R.id.arrow_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        header.setText(title);
        // The toolbar must be set as the support action bar before getSupportActionBar can return
        // it; the try absorbs the exception if the bar is missing.
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
