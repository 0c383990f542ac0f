package com.brineto.christiann.htlchatbot;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

/**
 * Gallery of saved files with the tabs Tab1Tests and Tab2Classpics. The tabs switch between
 * toolbar_start and toolbar_edit (mark mode) themselves; toolbar_edit carries menu_edit, whose
 * items the visible tab handles in its onOptionsItemSelected.
 */
public class GalleryActivity extends AppCompatActivity {

    private Toolbar toolbarStart;
    private Toolbar toolbarEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setCurrentTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        toolbarStart = (Toolbar) findViewById(R.id.toolbar_start);
        toolbarEdit = (Toolbar) findViewById(R.id.toolbar_edit);
        showStartToolbar();

        // FragmentPagerAdapter only lets the visible tab add and handle menu items.
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new GalleryPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The tabs make toolbar_edit visible before setting it as action bar, which rebuilds this
        // menu. Copying has no handler in the tabs, so it is left out here.
        if (toolbarEdit.getVisibility() == View.VISIBLE) {
            getMenuInflater().inflate(R.menu.menu_edit, menu);
            menu.findItem(R.id.action_edit_copy).setVisible(false);
            // Only the class pictures tab handles delete.
            menu.findItem(R.id.action_edit_delete).setVisible(((ViewPager) findViewById(R.id.viewpager)).getCurrentItem() == 1);
        }
        return super.onCreateOptionsMenu(menu);
    }

    // The tabs read the permission only in onCreateView: the answer of Utils.enablePermission
    // (app settings or system dialog) rebuilds them.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        recreate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        recreate();
    }

    /**
     * Up arrives here after the visible tab has cleared its marks in onOptionsItemSelected. In mark
     * mode it goes back to the start toolbar, otherwise it closes the gallery.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (toolbarEdit.getVisibility() == View.VISIBLE) {
            showStartToolbar();
        } else {
            finish();
        }
        return true;
    }

    private void showStartToolbar() {
        toolbarEdit.setVisibility(View.GONE);
        toolbarStart.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbarStart);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    private class GalleryPagerAdapter extends FragmentPagerAdapter {

        GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new Tab1Tests();
            }
            return new Tab2Classpics();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.gallery_tab_tests);
            }
            return getString(R.string.gallery_tab_classpics);
        }
    }
}
