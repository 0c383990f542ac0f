package com.brineto.christiann.htlchatbot;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows pictures full screen to swipe through. "MediaType" "TEST" shows the pictures of the test
 * folder in "Path" (or "Key"), "PICTURE" the saved class pictures. The pager starts at "Number"
 * and "Descript" is shown over the picture.
 */
public class ImageFullScreen extends AppCompatActivity {

    private ArrayList<String> paths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setCurrentTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_full_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_image_full_screen);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Utils utils = new Utils(this);
        if ("TEST".equals(getIntent().getStringExtra("MediaType"))) {
            // MessageAdapter sends the folder as "Path", Tab1Tests sends it as "Path" and "Key".
            String path = getIntent().getStringExtra("Path");
            if (path == null) {
                path = getIntent().getStringExtra("Key");
            }
            paths = utils.getDirFilesPaths(new File(path));
        } else {
            paths = utils.getAllClasspicPaths();
        }
        if (paths == null) {
            paths = new ArrayList<>();
        }

        TextView txtDescript = (TextView) findViewById(R.id.txt_descript);
        String descript = getIntent().getStringExtra("Descript");
        if (descript == null || descript.isEmpty()) {
            txtDescript.setVisibility(View.GONE);
        } else {
            txtDescript.setText(descript);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.setCurrentItem(getIntent().getIntExtra("Number", 0));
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
     * One ImageView per picture path.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImageFullScreen.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(ImageFullScreen.this).load(new File(paths.get(position))).into(imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
