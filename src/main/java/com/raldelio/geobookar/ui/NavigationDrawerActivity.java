/*
 * Shows a book's table of contents in a drawer and a swiping pager with one page of objects per
 * section. loadCategorys parses the project's XML config into chapter maps plus one list of
 * section maps per chapter, then binds them to the expandable list. initObjectListViewPager builds
 * one fragment per section in the same chapter-then-section order, so a list position (group,
 * child) and a flat pager position can be converted by counting sections. displayCurTitle and the
 * drawer callbacks share mLastChapterTitle and mLastSectionTitle so the toolbar titles return
 * after the drawer closes, and the pager, titles and buttons are set up only after a load
 * succeeds.
 */
package com.raldelio.geobookar.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.raldelio.geobookar.R;
import com.raldelio.geobookar.ar.ObjectScanActivity;
import com.raldelio.geobookar.clotheschange.ClothesChangeMainActivity;
import com.raldelio.geobookar.photo.CameraSceneActivity;
import com.raldelio.geobookar.photo.ReceivePhotoService;
import com.raldelio.geobookar.utility.MyUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NavigationDrawerActivity extends AppCompatActivity {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private JazzyViewPager mViewPager;
    /**
     * One list of section maps per chapter, index-aligned with mChapters; replaced by a fresh list
     * at the start of every load.
     */
    private List<List<Map<String, String>>> mSections;
    /**
     * Package-private and cleared only when a load fails, so a second successful load would append
     * duplicate chapters. onResume reloads only when this is still empty.
     */
    List<Map<String, String>> mChapters = new ArrayList<>();

    /**
     * Titles to show again when the drawer closes; written by displayCurTitle and saved by
     * onDrawerOpened.
     */
    private String mLastChapterTitle;
    private String mLastSectionTitle;

    /**
     * One fragment per section in flattened chapter-then-section order, so a section's index here
     * is its pager position.
     */
    private List<Fragment> mFragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        MyUtility.enableTranscent(this, R.color.yt_color_transcent);
        startService(new Intent(this, ReceivePhotoService.class));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                if(getSupportActionBar() != null){
                    // Puts back the menu icon that onDrawerOpened removed and restores the section
                    // titles saved before the drawer opened.
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_category);
                    getSupportActionBar().setTitle(mLastChapterTitle);
                    getSupportActionBar().setSubtitle(mLastSectionTitle);
                }
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                if(getSupportActionBar() != null){
                    getSupportActionBar().setHomeAsUpIndicator(null);

                    // Saved before the fixed contents heading replaces them, so onDrawerClosed can
                    // restore them.
                    mLastChapterTitle = getSupportActionBar().getTitle().toString();
                    mLastSectionTitle = getSupportActionBar().getSubtitle().toString();

                    getSupportActionBar().setTitle("目录");
                    getSupportActionBar().setSubtitle("");
                }

            }
        };
        mDrawerToggle.syncState();
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The pager, title and buttons all read mSections, so they are built only when parsing
        // succeeded; on failure loadCategorys has either finished the activity or emptied
        // mChapters.
        if(loadCategorys())
        {
            initObjectListViewPager();
            displayCurTitle(0);
            initFunctionBtns();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An empty mChapters means no load has succeeded yet, for example because parsing threw,
        // so coming back to this screen tries the load again.
        if(mChapters.size() == 0) {
            if(loadCategorys())
            {
                initObjectListViewPager();
                displayCurTitle(0);
                initFunctionBtns();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_book, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        else if(item.getItemId() == R.id.action_offline_data)
        {
            startActivity(new Intent(this, OfflineDataActivity.class));
        }
        else if(item.getItemId() == R.id.action_settings)
        {
            startActivity(new Intent(this, SettingsActivity.class));
        }

        // Offline data and settings items start their screens and then still fall through to the
        // superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Returns true after parsing the config and binding the drawer list. Returns false when the
     * config file is missing, after a toast, opening the offline data screen and finishing this
     * activity, or when opening or parsing the file throws.
     */
    private boolean loadCategorys()
    {
        Map<String, String> section;
        List<Map<String, String>> groupItem = null;

        mSections = new ArrayList<>();
        FileInputStream configStream = null;

        try
        {
            String categoryConfigFilePath = MyUtility.getProjectConfigFilePath(this);
            File file = new File(categoryConfigFilePath);
            if(!file.exists())
            {
                Toast.makeText(this, getString(R.string.tip_category_not_exist), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, OfflineDataActivity.class));
                finish();
                return false;
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlParser = factory.newPullParser();
            // The stream is closed in the finally block below.
            configStream = new FileInputStream(categoryConfigFilePath);
            xmlParser.setInput(configStream, "UTF-8");
            int eventType = xmlParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String strName = xmlParser.getName();
                    if (strName.equals("chapter")) {

                        // Attributes are read by position, so each chapter and section tag must
                        // carry its id first and its name second.
                        String id = xmlParser.getAttributeValue(0);
                        String name = xmlParser.getAttributeValue(1);

                        Map<String, String> chapter = new HashMap<>();
                        chapter.put("ID", id);
                        chapter.put("Name", name);

                        mChapters.add(chapter);

                        // Each chapter opens a new group list, and every following section is
                        // attached to the most recent chapter.
                        groupItem = new ArrayList<>();
                        mSections.add(groupItem);
                    } else if (strName.equals("section")) {

                        String id = xmlParser.getAttributeValue(0);
                        String name = xmlParser.getAttributeValue(1);

                        section = new HashMap<>();
                        section.put("ID", id);
                        section.put("Name", name);

                        // A section that appears before any chapter has no group to join and is
                        // dropped.
                        if(groupItem != null)
                            groupItem.add(section);
                    }
                }

                eventType = xmlParser.next();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Chapters read before the error are dropped, so onResume tries the load again.
            mChapters.clear();
            return false;
        }
        finally
        {
            if (configStream != null) {
                try {
                    configStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Both levels show the map's Name value: chapters in the group title view, sections in the
        // section title view.
        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
                this,
                mChapters,
                R.layout.item_list_chapter,
                new String[]{"Name"},
                new int[] {R.id.itemGroupTitle},
                mSections,
                R.layout.item_list_section,
                new String[]{"Name"},
                new int[] {R.id.itemSectionTitle}
        );

        ExpandableListView elv = (ExpandableListView) findViewById(R.id.elistview);
        elv.setAdapter(adapter);

        // Every chapter is expanded so all sections are visible at once.
        for(int i=0; i < mChapters.size(); i++)
            elv.expandGroup(i);

        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Converts the two-level list position into the flat pager index; returning true
                // marks the click as handled.
                selectItem(getSelectIndex(groupPosition, childPosition));
                return true;
            }
        });

        return true;
    }

    /**
     * Counts sections in chapter order until it reaches the given group and child. With chapters
     * of 2 and 3 sections, group 1 child 0 gives 2. A position that is not found gives 0, the
     * first page.
     */
    private int getSelectIndex(int groupPosition, int childPosition)
    {
        int count = 0;
        for(int i=0; i < mSections.size(); i++)
        {
            List<Map<String, String>> tempChapter = mSections.get(i);
            for(int j=0; j < tempChapter.size(); j++)
            {
                if(i == groupPosition && j == childPosition)
                    return count;

                count++;
            }
        }

        return 0;
    }

    /**
     * Fragments are created in the same order that getSelectIndex and displayCurTitle count, which
     * keeps list clicks, swipes and titles on the same section. Each fragment receives only its
     * section ID through its arguments.
     */
    private void initObjectListViewPager()
    {
        for(int i=0; i < mSections.size(); i++)
        {
            List<Map<String, String>> tempChapter = mSections.get(i);

            for(int j=0; j < tempChapter.size(); j++)
            {
                Map<String, String> tempSection = tempChapter.get(j);

                Fragment fragment = new ObjectListFragment();
                Bundle args = new Bundle();
                args.putString("SectionID", tempSection.get("ID"));
                fragment.setArguments(args);

                mFragments.add(fragment);
            }
        }

        MyObjectListAdapter mViewPagerAdapter = new MyObjectListAdapter(getSupportFragmentManager());
        mViewPager = (JazzyViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // A swipe updates the toolbar to the chapter and section of the page now shown.
                displayCurTitle(position);
            }
        });
    }

    /**
     * Serves the prebuilt fragments from mFragments by position, so the page count equals the
     * number of sections.
     */
    public class MyObjectListAdapter extends FragmentPagerAdapter{

        public MyObjectListAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            // The JazzyViewPager is told which object sits at each position as each page is
            // instantiated.
            mViewPager.setObjectForPosition(obj, position);
            return obj;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    /**
     * Moves the pager to the flat index, sets its titles and closes the drawer.
     */
    private void selectItem(int index) {

        mViewPager.setCurrentItem(index);
        displayCurTitle(index);

        // Closing the drawer runs onDrawerClosed, which reapplies the saved titles;
        // displayCurTitle has just stored the new ones, so the chosen section's titles stay on the
        // toolbar.
        mDrawerLayout.closeDrawers();
    }

    /**
     * The reverse of getSelectIndex: walks sections in flat order to find the chapter and section
     * at the index. With chapters of 2 and 3 sections, index 2 gives chapter 1, section 0. An
     * index past the last section changes nothing.
     */
    private void displayCurTitle(int index)
    {
        int count = 0;
        for(int i=0; i < mSections.size(); i++)
        {
            List<Map<String, String>> tempChapter = mSections.get(i);
            for(int j=0; j < tempChapter.size(); j++)
            {
                if(count == index)
                {
                    String chapterName = mChapters.get(i).get("Name");
                    String sectionName = tempChapter.get(j).get("Name");

                    getSupportActionBar().setTitle(chapterName);
                    getSupportActionBar().setSubtitle(sectionName);

                    mLastChapterTitle = chapterName;
                    mLastSectionTitle = sectionName;

                    return;
                }

                count++;
            }
        }
    }

    private void initFunctionBtns()
    {
        View btnAR = findViewById(R.id.btn_sub_ar);
        View btnPhotMerge = findViewById(R.id.btn_sub_photo);
        View btnClothesChange = findViewById(R.id.btn_sub_clothes);

        String curBookID = MyUtility.getCurBookID(this);
        // Photo merge and clothes change stay visible only for the book whose ID matches this
        // constant; the AR button is always shown, and all three still get click listeners.
        if(!curBookID.equals("GeoBookRes71"))
        {
            btnPhotMerge.setVisibility(View.GONE);
            btnClothesChange.setVisibility(View.GONE);
        }

        btnAR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(NavigationDrawerActivity.this, ObjectScanActivity.class));
            }
        });

        btnPhotMerge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(NavigationDrawerActivity.this, CameraSceneActivity.class));
            }
        });

        btnClothesChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(NavigationDrawerActivity.this, ClothesChangeMainActivity.class));
            }
        });
    }

}
