package com.brineto.christiann.htlchatbot;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Shows the imprint text below a toolbar with up.
 */
public class ImprintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setCurrentTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imprint);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_imprint);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_imprint);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets night mode from "pref_darkmode" and the matching theme, as FunctionsActivity does.
     */
    private void setCurrentTheme() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_darkmode", true)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            this.setTheme(R.style.AppThemeDark);
        }
        else if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
            this.setTheme(R.style.AppThemeLight);
        }
    }
}
