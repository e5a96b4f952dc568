/*
 * Stand-in for MyViewPager (com.alan.imagebrowser.gestureimage), which no registry serves: a
 * ViewPager that leaves the touches to the current image while that image is zoomed, so it pans
 * instead of turning the page.
 */
package com.alan.imagebrowser.gestureimage;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {
    private GestureImageView[] mImages;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureImages(GestureImageView[] images) {
        mImages = images;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mImages != null && getCurrentItem() < mImages.length && mImages[getCurrentItem()].isZoomed()) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }
}
