/*
 * Full-screen pager that shows an object's images one per page, with a caption panel. onCreate
 * reads the intent: a serialized ObjectInfo under "Object", a comma-separated URL list and a start
 * index. It then configures the shared ImageLoader and builds one GestureImageView page per URL.
 * Each page change updates the "n/total" counter and the title and text taken from the object's
 * image list at the same index, so that list and the URL list must line up. Tapping an image shows
 * or hides the top and bottom panels with slide animations.
 */
package com.raldelio.geobookar.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alan.imagebrowser.gestureimage.GestureImageView;
import com.alan.imagebrowser.gestureimage.MyViewPager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.raldelio.geobookar.R;
import com.raldelio.geobookar.model.ImageInfo;
import com.raldelio.geobookar.model.ObjectInfo;
import com.raldelio.geobookar.utility.MyUtility;

import java.util.ArrayList;
import java.util.List;

public class ResImagesActivity extends AppCompatActivity {

    /**
     * Intent key for the image URLs, passed as one string split on commas.
     */
    public static final String IMAGE_URLS = "image_urls";
    /**
     * Intent key for the index to open at; it defaults to 0.
     */
    public static final String POSITION = "position";

    private MyViewPager mViewPager;
    private TextView page, mTextViewImageTitle, mTextViewImageContent;
    private String[] mImageArray;
    private int mImagePosition;
    private ObjectInfo mObject;

    /**
     * One view per URL, in the same order as mImageArray; the array is also handed to the pager
     * for gesture handling.
     */
    private GestureImageView mImageViews[];
    private ImageLoader mImageLoader;
    private View mPanelTop, mPanelBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before setContentView, which a window feature request has to precede.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_list);
        getIntentValue();
        initImageLoader();
        initViews();
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        mObject = (ObjectInfo) intent.getSerializableExtra("Object");
        String imageUrls = intent.getStringExtra(IMAGE_URLS);
        mImagePosition = intent.getIntExtra(POSITION, 0);
        // Only the starting image's file is checked. If it is absent the activity finishes and
        // mImageArray stays null, so initViews skips all setup, because finish does not stop the
        // rest of onCreate.
        String imagePath = MyUtility.getProjectBathPath(this) + mObject.images.get(mImagePosition).Src;
        if (!MyUtility.checkResourceIsExist(this, imagePath)) {
            finish();
        } else {
            TextView tvObjTitle = (TextView) findViewById(R.id.tvObjectTitle);
            tvObjTitle.setText(mObject.Name);

            // For example, "a.jpg,b.jpg,c.jpg" gives three pages.
            mImageArray = imageUrls.split(",");
        }
    }

    private void initImageLoader() {
        // The loader is a process-wide singleton, so this configuration applies to every user of
        // it.
        mImageLoader = ImageLoader.getInstance();
        // Lower-priority threads, three at a time, newest request served first, and one cached
        // size per image in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .threadPoolSize(3)
                .memoryCacheSize(getMemoryCacheSize(this))
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        mImageLoader.init(config);
    }

    private static int getMemoryCacheSize(Context context) {
        int memoryCacheSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // An eighth of the per-app memory class, in MiB: a memClass of 64 gives 8 MiB (8388608
            // bytes), and integer division makes 20 give 2 MiB.
            memoryCacheSize = (memClass / 8) * 1024 * 1024;
        } else {
            // Fixed 2 MiB for releases older than Eclair.
            memoryCacheSize = 2 * 1024 * 1024;
        }
        return memoryCacheSize;
    }

    private void initViews() {
        if (mImageArray != null) {
            View ivBack = findViewById(R.id.imageViewBack);
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            page = (TextView) findViewById(R.id.textpage);
            mTextViewImageTitle = (TextView) findViewById(R.id.tvImageTitle);

            mTextViewImageContent = (TextView) findViewById(R.id.tvContent);
            mTextViewImageContent.setMovementMethod(ScrollingMovementMethod.getInstance());

            mPanelTop = findViewById(R.id.panelTop);
            // Returning true consumes every touch on the top panel, so no touch there is passed
            // on.
            mPanelTop.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
            mPanelBottom = findViewById(R.id.panelBottom);

            // 图片展示
            if (mImageArray.length <= 1) {
                // With one image or none the counter is hidden; otherwise start position 2 of 5
                // shows "3/5".
                page.setVisibility(View.GONE);
            } else {
                page.setVisibility(View.VISIBLE);
                page.setText((mImagePosition + 1) + "/" + mImageArray.length);
            }
            if (mImageArray.length > 0) {
                showImageInfo(mImagePosition);
            }

            mViewPager = (MyViewPager) findViewById(R.id.imageViewPager);
            // Pages are built after the pager is found, because getWebImageViews hands the image
            // views to it.
            mViewPager.setPageMargin(20);

            final List<View> views = getWebImageViews();
            mViewPager.setAdapter(new ImagePagerAdapter(views));
            // Set before the listener is attached, so the first page's caption comes from the
            // showImageInfo call above, not from onPageSelected.
            mViewPager.setCurrentItem(mImagePosition);// 设置当前选中项
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int position) {
                    page.setText((position + 1) + "/" + mImageArray.length);
                    // Resets the newly shown image view and loads its caption.
                    mImageViews[position].reset();
                    showImageInfo(position);
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        }
    }

    /**
     * Reads mObject.images at the same index as the URL. The title is set only when there is more
     * than one image, and the text is trimmed and indented with two full-width spaces.
     */
    private void showImageInfo(int position) {
        if (mImageArray.length > 0) {
            ImageInfo imageInfo = mObject.images.get(position);
            mTextViewImageContent.setText("　　" + imageInfo.Text.trim());
            if (mImageArray.length > 1) {
                mTextViewImageTitle.setText(imageInfo.Name);
            }
        }
    }

    private List<View> getWebImageViews() {
        // Memory-only caching, with EXIF orientation applied and full ARGB_8888 bitmaps.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        LayoutInflater listContainer = LayoutInflater.from(this);
        mImageViews = new GestureImageView[mImageArray.length];

        final List<View> views = new ArrayList<View>();

        // Each URL gets its own inflated page, whose progress bar shows while loading and hides on
        // success or failure.
        for (int i = 0; i < mImageArray.length; i++) {
            View view = listContainer.inflate(R.layout.item_image, null);
            GestureImageView imageView = (GestureImageView) view.findViewById(R.id.image);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading);
            mImageViews[i] = imageView;
            mImageLoader.displayImage(mImageArray[i], imageView, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            progressBar.setVisibility(View.GONE);
                        }
                    });

            imageView.setOnClickListener(new MyImageViewClickListener());
            views.add(view);
        }
        mViewPager.setGestureImages(mImageViews);

        return views;
    }

    // 展示隐藏标题和底部面板
    private class MyImageViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The top panel's visibility decides the direction, and both panels always change
            // together; the bottom panel's animation is cleared before it is shown again.
            if (mPanelTop.getVisibility() == View.VISIBLE) {
                mPanelTop.setVisibility(View.GONE);
                mPanelBottom.setVisibility(View.GONE);
                mPanelTop.startAnimation(AnimationUtils.loadAnimation(ResImagesActivity.this, R.anim.image_translate_out_top));
                mPanelBottom.startAnimation(AnimationUtils.loadAnimation(ResImagesActivity.this, R.anim.image_translate_out_bottom));
            } else {
                mPanelTop.setVisibility(View.VISIBLE);
                mPanelBottom.clearAnimation();
                mPanelBottom.setVisibility(View.VISIBLE);
                mPanelTop.startAnimation(AnimationUtils.loadAnimation(ResImagesActivity.this, R.anim.image_translate_in_top));
                mPanelBottom.startAnimation(AnimationUtils.loadAnimation(ResImagesActivity.this, R.anim.image_translate_in_bottom));
            }
        }
    }

    /**
     * Serves the prebuilt page views. instantiateItem adds the stored view and returns it as its
     * own key, which isViewFromObject compares by identity.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private final List<View> views;

        public ImagePagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position), 0);

            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever the data set is
            // reported changed.
            return POSITION_NONE;
        }
    }

    @Override
    protected void onDestroy() {
        if (mImageViews != null) {
            mImageViews = null;
        }
        // Clears the shared loader's memory cache, which held this screen's bitmaps because they
        // were loaded with cacheInMemory.
        mImageLoader.clearMemoryCache();

        super.onDestroy();
    }
}
