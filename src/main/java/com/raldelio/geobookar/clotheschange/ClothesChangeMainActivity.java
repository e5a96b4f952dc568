/*
 * Dress-up screen where the user picks garments for a male and a female figure from tabbed lists,
 * then sends the picks to a result screen. Each tab is a ClothesFragment made for one clothes type
 * from ClothesDBUtility. A pick arrives through changeClothes, which draws the garment over the
 * current figure in the slot given by its ClassID and hides slots that clash with it. The sex
 * radio group swaps the visible figure and tells every fragment to reload for that sex. The Ok
 * button packs five slot ids per figure, plus the Minzu spinner value, into the intent for
 * ClothesChangeOkActivity.
 */
package com.raldelio.geobookar.clotheschange;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.astuetz.PagerSlidingTabStrip;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.raldelio.geobookar.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ClothesChangeMainActivity extends AppCompatActivity {
    /**
     * One fragment per clothes type, in the same order as the tabs; the pager adapter hands these
     * out by position.
     */
    private List<Fragment> mFragments = new ArrayList<>();
    private JazzyViewPager mViewPager;
    /**
     * Five overlay slots per figure, where list index is ClassID - 1; each view's tag holds the id
     * of the garment last placed in it.
     */
    private List<ImageView> mImageViewCoversMale = new ArrayList<>();
    private List<ImageView> mImageViewCoversFemale = new ArrayList<>();
    private PagerSlidingTabStrip mTabs;
    /**
     * Its image matrix gives the scale used for garments on both figures.
     */
    private ImageView mImageViewMaleBg;
    private Spinner mSpinerMinzu = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clotheschange_main);
        initControls();
        initClothes();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A fresh intent for an existing instance, such as the one the result screen's Again
        // button sends, clears the figures.
        setToDefault();
    }

    /**
     * Hides all ten slots but keeps their tags and bitmaps; hidden slots are later sent as 0
     * whatever their tag holds.
     */
    private void setToDefault() {
        for (ImageView imageView : mImageViewCoversMale) {
            imageView.setVisibility(View.GONE);
        }
        for (ImageView imageView : mImageViewCoversFemale) {
            imageView.setVisibility(View.GONE);
        }
    }

    private void initControls() {
        mImageViewMaleBg = (ImageView) findViewById(R.id.imageViewPersonMale);
        try {
            InputStream is = getAssets().open("clothes/male.png");
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();

            mImageViewMaleBg.setImageBitmap(bmp);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        mImageViewCoversMale.add((ImageView) findViewById(R.id.imageViewCoverMale1));
        mImageViewCoversMale.add((ImageView) findViewById(R.id.imageViewCoverMale2));
        mImageViewCoversMale.add((ImageView) findViewById(R.id.imageViewCoverMale3));
        mImageViewCoversMale.add((ImageView) findViewById(R.id.imageViewCoverMale4));
        mImageViewCoversMale.add((ImageView) findViewById(R.id.imageViewCoverMale5));

        ImageView imageViewFemaleBg = (ImageView) findViewById(R.id.imageViewPersonFemale);
        try {
            InputStream is = getAssets().open("clothes/female.png");
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();

            imageViewFemaleBg.setImageBitmap(bmp);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        mImageViewCoversFemale.add((ImageView) findViewById(R.id.imageViewCoverFemale1));
        mImageViewCoversFemale.add((ImageView) findViewById(R.id.imageViewCoverFemale2));
        mImageViewCoversFemale.add((ImageView) findViewById(R.id.imageViewCoverFemale3));
        mImageViewCoversFemale.add((ImageView) findViewById(R.id.imageViewCoverFemale4));
        mImageViewCoversFemale.add((ImageView) findViewById(R.id.imageViewCoverFemale5));

        RadioGroup radioGroupSex = (RadioGroup) findViewById(R.id.radioGroupSex);
        radioGroupSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the tag "male" picks the male panel; any other tag is treated as female.
                RadioButton radioButton = (RadioButton) findViewById(checkedId);
                if (radioButton.getTag().toString().equals("male")) {
                    findViewById(R.id.panelMale).setVisibility(View.VISIBLE);
                    findViewById(R.id.panelFemale).setVisibility(View.GONE);

                    // Each fragment reloads its list for the sex string "男" or "女", so the tabs
                    // show garments for the shown figure.
                    for (Fragment f : mFragments) {
                        if (f != null) {
                            ((ClothesFragment) f).changeData("男");
                        }
                    }
                }
                else
                {
                    findViewById(R.id.panelMale).setVisibility(View.GONE);
                    findViewById(R.id.panelFemale).setVisibility(View.VISIBLE);

                    for (Fragment f : mFragments) {
                        if (f != null) {
                            ((ClothesFragment) f).changeData("女");
                        }
                    }
                }
            }
        });

        Button btnDefault = (Button) findViewById(R.id.btnDefault);
        btnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setToDefault();
            }
        });

        Button btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ClothesChangeMainActivity.this,
                        ClothesChangeOkActivity.class);

                // Builds one id per slot in slot order, with 0 for a slot that is hidden or never
                // used; for example, visible slots 1 and 3 tagged 12 and 7 give "12,0,7,0,0".
                String maleIds = "";
                for (ImageView imageView: mImageViewCoversMale) {
                    if (imageView.getTag() != null && imageView.getVisibility() != View.GONE) {
                        maleIds += imageView.getTag().toString() + ",";
                    } else {
                        maleIds += "0,";
                    }
                }
                // Removes the trailing comma; the list always has five views, so the string is
                // never empty here.
                maleIds = maleIds.substring(0, maleIds.length() - 1);
                intent.putExtra("MaleIds", maleIds);

                String femaleIds = "";
                for (ImageView imageView: mImageViewCoversFemale) {
                    if (imageView.getTag() != null && imageView.getVisibility() != View.GONE) {
                        femaleIds += imageView.getTag().toString() + ",";
                    } else {
                        femaleIds += "0,";
                    }
                }
                femaleIds = femaleIds.substring(0, femaleIds.length() - 1);
                intent.putExtra("FemaleIds", femaleIds);

                // Needs the Minzu array to have at least one entry, since getSelectedItem is null
                // otherwise.
                intent.putExtra("MinZu", mSpinerMinzu.getSelectedItem().toString());

                startActivity(intent);
            }
        });

        //民族
        String[] arrayMinzu = getResources().getStringArray(R.array.changeclothes_minzu);
        mSpinerMinzu = (Spinner) findViewById(R.id.Spiner_Minzu);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ClothesChangeMainActivity.this, R.layout.item_spinner, arrayMinzu);
        mSpinerMinzu.setAdapter(adapter);
    }

    /**
     * Fragments are made before the adapter so that getItem can index them, and each one gets its
     * type's ID as "TypeID".
     */
    private void initClothes() {
        List<ClothesTypeInfo> listTypes = ClothesDBUtility.getClothesTypeList(this);
        for (int i = 0; i < listTypes.size(); i++) {
            Fragment fragment = new ClothesFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("TypeID", listTypes.get(i).ID);
            fragment.setArguments(bundle);

            mFragments.add(fragment);
        }

        mTabs = (PagerSlidingTabStrip)findViewById(R.id.tabs);
        MyPagerAdapter mViewPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), listTypes);

        mViewPager = (JazzyViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        // Bound after the pager has its adapter, because the strip reads the tab count and titles
        // from it.
        mTabs.setViewPager(mViewPager);
        setTabsValue();
    }

    private void setTabsValue() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mTabs.setShouldExpand(true);
        // 设置Tab的分割线是透明的
        mTabs.setDividerColor(Color.TRANSPARENT);
        // 设置Tab底部线的高度
        mTabs.setUnderlineHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, dm));

        int indicatorHeight = getResources().getDimensionPixelSize(R.dimen.clothes_change_tabar_indicator_height);
        // 设置Tab Indicator的高度
        mTabs.setIndicatorHeight(indicatorHeight);

        int textSize = getResources().getDimensionPixelSize(R.dimen.clothes_change_text_size);
        // 设置Tab标题文字的大小
        mTabs.setTextSize(textSize);
        // 设置Tab标题文字的字体样式
        mTabs.setTabTypefaceStyle(Typeface.BOLD);
        // 设置Tab Indicator的颜色
        mTabs.setIndicatorColor(Color.parseColor("#dd832e"));
        // 设置选中Tab文字的颜色
        mTabs.setSelectedTextColor(Color.parseColor("#dd832e"));
        // 取消点击Tab时的背景色
        mTabs.setTabBackground(0);
    }

    /**
     * Places a garment picked in a fragment onto the figure whose radio button is checked. Its
     * slot is ClassID - 1, so ClassID must be 1 to 5; get() throws outside the try for any other
     * value. Picking the garment already shown in a slot hides it, and picking a different one
     * replaces it.
     */
    public void changeClothes(ClothesInfo clothes)
    {
        List<ImageView> curImageViewCovers = mImageViewCoversMale;
        RadioButton radioButtonFemale = (RadioButton) findViewById(R.id.radioFemale);
        if (radioButtonFemale.isChecked()) {
            curImageViewCovers = mImageViewCoversFemale;
        }

        ImageView imageView = curImageViewCovers.get(clothes.ClassID - 1);
        // The previous tag is read before the new id is stored, so the toggle check below can tell
        // a repeat pick from a new one.
        String oldTag = "";
        if (imageView.getTag() != null) {
            oldTag = imageView.getTag().toString();
        }
        imageView.setTag(clothes.ID);

        try {
            InputStream is = getAssets().open("clothes/img/" + clothes.Name + ".png");
            Bitmap bmpClothes = BitmapFactory.decodeStream(is);
            is.close();

            // ClassID 4 clears slots 2 and 3, and ClassID 2 or 3 clears slot 4, so those classes
            // never show together.
            if (clothes.ClassID == 4) {
                curImageViewCovers.get(1).setImageBitmap(null);
                curImageViewCovers.get(1).setVisibility(View.GONE);

                curImageViewCovers.get(2).setImageBitmap(null);
                curImageViewCovers.get(2).setVisibility(View.GONE);
            }
            else if (clothes.ClassID == 2 || clothes.ClassID == 3) {
                curImageViewCovers.get(3).setImageBitmap(null);
                curImageViewCovers.get(3).setVisibility(View.GONE);
            }

            imageView.setImageBitmap(bmpClothes);

            //算出缩放的比例
            float[] values = new float[9];
            mImageViewMaleBg.getImageMatrix().getValues(values);
            // MSCALE_X of the background's matrix is the factor the figure image is drawn at; the
            // female figure reuses the male one's value.
            float scale = values[android.graphics.Matrix.MSCALE_X];
            // A new matrix each time, so choosing the slot again does not scale the garment twice.
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postScale(scale, scale);
            imageView.setImageMatrix(matrix);

            // The view is sized to the scaled bitmap, and the garment's stored X and Y are scaled
            // the same way; for example, with scale 0.5, a 400x600 bitmap at X 100 and Y 40
            // becomes 200x300 at margins 50 and 20.
            int imgWidth = (int)(bmpClothes.getWidth() * scale);
            int imgHeight = (int)(bmpClothes.getHeight() * scale);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(imgWidth, imgHeight);
            lp.gravity = Gravity.START | Gravity.TOP;
            lp.leftMargin = (int)(clothes.X * scale);
            lp.topMargin = (int)(clothes.Y * scale);
            imageView.setLayoutParams(lp);

            // A hidden slot is always shown. A shown slot is hidden only when its old tag equals
            // the new id, which undoes a repeat pick.
            if (imageView.getVisibility() == View.GONE) {
                imageView.setVisibility(View.VISIBLE);
            }
            else
            {
                if (oldTag.equals(imageView.getTag().toString())) {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns "男" when the male button is checked and "女" otherwise.
     */
    public String getCurSex(){
        RadioButton radioButton = (RadioButton) findViewById(R.id.radioMale);
        return radioButton.isChecked() ? "男" : "女";
    }

    /**
     * Tab titles come from each type's Name, and pages come from mFragments; both lists are built
     * from the same type list, so their sizes match.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private List<ClothesTypeInfo> mGroups;

        public MyPagerAdapter(FragmentManager fm, List<ClothesTypeInfo> groups) {
            super(fm);
            this.mGroups = groups;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mGroups.get(position).Name;
        }

        @Override
        public int getCount() {
            return mGroups.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            mViewPager.setObjectForPosition(obj, position);
            return obj;
        }
    }
}
