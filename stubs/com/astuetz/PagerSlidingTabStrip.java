/*
 * Stand-in for PagerSlidingTabStrip (com.astuetz): the served 1.0.1 lacks setSelectedTextColor and
 * setTabTypefaceStyle. A row of tabs over the pager's page titles; tapping a tab selects its page,
 * the selected tab takes the selected colour and an indicator line is drawn under it.
 */
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout mTabsContainer;
    private final Paint mPaint = new Paint();
    private ViewPager mPager;
    private boolean mShouldExpand;
    private int mDividerColor = Color.LTGRAY;
    /**
     * Sizes here are raw pixels; the library converts its default sizes from dp and sp.
     */
    private int mUnderlineHeight = 2;
    private int mIndicatorHeight = 8;
    private int mIndicatorColor = Color.DKGRAY;
    private int mTextSize = 24;
    private int mTextColor = Color.DKGRAY;
    private int mSelectedTextColor = Color.BLACK;
    private int mTypefaceStyle = Typeface.NORMAL;
    private int mTabBackground;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabStyles();
            }
        });
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // Only text tabs from getPageTitle are built; the library also builds icon tabs when the
        // adapter implements its IconTabProvider.
        mTabsContainer.removeAllViews();
        int count = mPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(mPager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(24, 0, 24, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            mTabsContainer.addView(tab);
        }
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            tab.setLayoutParams(mShouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            tab.setBackgroundResource(mTabBackground);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            tab.setTypeface(null, mTypefaceStyle);
            tab.setTextColor(mPager != null && i == mPager.getCurrentItem() ? mSelectedTextColor : mTextColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        mPaint.setColor(mDividerColor);
        for (int i = 0; i < mTabsContainer.getChildCount() - 1; i++) {
            View tab = mTabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), 12, tab.getRight(), height - 12, mPaint);
        }
        mPaint.setColor(mIndicatorColor);
        // The underline takes the indicator colour here; the library paints it in a separate
        // underline colour.
        canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mPaint);
        if (mPager != null && mPager.getCurrentItem() < mTabsContainer.getChildCount()) {
            // The indicator only jumps when a page is selected; the library slides it with the
            // scroll offset and scrolls the strip to the selected tab.
            View tab = mTabsContainer.getChildAt(mPager.getCurrentItem());
            canvas.drawRect(tab.getLeft(), height - mIndicatorHeight, tab.getRight(), height, mPaint);
        }
    }

    public void setShouldExpand(boolean shouldExpand) {
        mShouldExpand = shouldExpand;
        updateTabStyles();
    }

    public void setDividerColor(int color) {
        mDividerColor = color;
        invalidate();
    }

    public void setUnderlineHeight(int height) {
        mUnderlineHeight = height;
        invalidate();
    }

    public void setIndicatorHeight(int height) {
        mIndicatorHeight = height;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        invalidate();
    }

    public void setTextSize(int textSizePx) {
        mTextSize = textSizePx;
        updateTabStyles();
    }

    public void setTabTypefaceStyle(int style) {
        mTypefaceStyle = style;
        updateTabStyles();
    }

    public void setSelectedTextColor(int color) {
        mSelectedTextColor = color;
        updateTabStyles();
    }

    public void setTabBackground(int resId) {
        mTabBackground = resId;
        updateTabStyles();
    }
}
