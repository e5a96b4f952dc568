/*
 * Shows the photos whose comma-separated URIs come in the image_urls extra, one GestureImageView
 * per photo, all decoded at start and paged by a MyViewPager from the given position. The adapter
 * hands out those same views. The page listener calls reset on the newly shown image and updates
 * the n/total label.
 */
package com.raldelio.geobookar.photo;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alan.imagebrowser.gestureimage.GestureImageView;
import com.alan.imagebrowser.gestureimage.MyViewPager;
import com.raldelio.geobookar.R;
import com.raldelio.geobookar.ui.BaseActivity;

/** 照片浏览：按顺序翻看保存或接收到的照片，从指定位置开始 */
public class ShowPhotoListActivity extends BaseActivity {

    private GestureImageView[] mImageViews;
    private TextView mTextViewPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_photo_list);

        Intent intent = getIntent();
        // Each part is parsed as a Uri and only its path is decoded, so file URIs and plain paths
        // both work.
        String[] urls = intent.getStringExtra("image_urls").split(",");
        int position = intent.getIntExtra("position", 0);
        setTitle(intent.getBooleanExtra("isViewReceivePhotos", false) ? "接收的照片" : "我的照片");

        mImageViews = new GestureImageView[urls.length];
        for (int i = 0; i < urls.length; i++) {
            mImageViews[i] = new GestureImageView(this);
            // A path that does not decode leaves its page empty, because decodeFile gives null.
            mImageViews[i].setImageBitmap(BitmapFactory.decodeFile(Uri.parse(urls[i]).getPath()));
        }

        mTextViewPage = (TextView) findViewById(R.id.textpage);
        MyViewPager viewPager = (MyViewPager) findViewById(R.id.viewPagerPhotos);
        viewPager.setGestureImages(mImageViews);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mImageViews.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so an identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The pager adds and removes these views as pages come and go, and the array keeps
                // them for reuse.
                container.addView(mImageViews[position]);
                return mImageViews[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mImageViews[position].reset();
                showPageNumber(position);
            }
        });
        viewPager.setCurrentItem(position);
        // Starting at page 0 does not change the current item, so onPageSelected may not run, and
        // the label is set here. Position 2 of 5 photos reads "3/5".
        showPageNumber(position);
    }

    private void showPageNumber(int position) {
        mTextViewPage.setText((position + 1) + "/" + mImageViews.length);
    }
}
