/*
 * Stand-in for JazzyViewPager (com.jfeinstein.jazzyviewpager), which no registry serves: a plain
 * ViewPager that keeps the page objects registered by position. The transition effects are not
 * rebuilt.
 */
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

public class JazzyViewPager extends ViewPager {
    private final Map<Integer, Object> mObjs = new HashMap<>();

    public JazzyViewPager(Context context) {
        super(context);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setObjectForPosition(Object obj, int position) {
        mObjs.put(position, obj);
    }
}
