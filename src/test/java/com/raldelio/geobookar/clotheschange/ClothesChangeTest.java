/*
 * Exercises the clothes-change screens through their views. The tests tap grid items on each tab
 * and read which cover image views are visible and what tags they hold. They also switch sex,
 * check the result screen's text, and query the database helper directly.
 */
package com.raldelio.geobookar.clotheschange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dalrario.baselib.db.DataBaseAdapter;
import com.raldelio.geobookar.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClothesChangeTest {
    /**
     * JUnit creates a new test instance per test method, so each test starts from a freshly built
     * main screen.
     */
    private final ClothesChangeMainActivity main =
            Robolectric.buildActivity(ClothesChangeMainActivity.class).setup().get();

    /** Taps item pos of the grid on tab page, as a finger on that tab's grid would. */
    private void tap(int page, int pos) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        // Switching without animation and then idling lets the pager create that tab's fragment
        // before its view is read.
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page)
                .getView().findViewById(R.id.gridviewClothes);
        // The item view is made fresh from the adapter, and the position doubles as the item id.
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
    }

    private View cover(int id) {
        return main.findViewById(id);
    }

    private String shown(int id) {
        View v = cover(id);
        // A hidden cover reads as "-", so one string tells both whether a slot is shown and which
        // item's tag it holds.
        return v.getVisibility() == View.VISIBLE ? v.getTag().toString() : "-";
    }

    private int gridCount(int page) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView()
                .findViewById(R.id.gridviewClothes)).getAdapter().getCount();
    }

    @Test
    public void tabsAndSlotRules() {
        // The tab strip's first child holds one view per tab, and five tabs are expected.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(5, tabs.getChildCount());
        assertEquals("长袍", ((TextView) tabs.getChildAt(3)).getText().toString());

        tap(0, 0);
        // The first item of tabs 0 and 1 fills slots 1 and 2 with tags "1" and "2".
        tap(1, 0);
        assertEquals("1", shown(R.id.imageViewCoverMale1));
        assertEquals("2", shown(R.id.imageViewCoverMale2));
        // class 4 (robe) clears slots 2 and 3, and a top clears the robe again
        tap(3, 0);
        assertEquals("10", shown(R.id.imageViewCoverMale4));
        assertEquals("-", shown(R.id.imageViewCoverMale2));
        tap(1, 0);
        assertEquals("-", shown(R.id.imageViewCoverMale4));
        assertEquals("2", shown(R.id.imageViewCoverMale2));
        // the same item again hides it
        tap(1, 0);
        assertEquals("-", shown(R.id.imageViewCoverMale2));

        // switching sex reloads every grid with that sex's clothes
        assertEquals(1, gridCount(3));
        main.findViewById(R.id.radioFemale).performClick();
        // The robe tab lists one item for the default sex and two once female is chosen.
        assertEquals(2, gridCount(3));
        assertEquals(View.VISIBLE, main.findViewById(R.id.panelFemale).getVisibility());
        tap(0, 0);
        // The female first item on tab 0 has tag "5" and shows on the female panel's cover.
        assertEquals("5", shown(R.id.imageViewCoverFemale1));

        // The default button clears the covers of both sexes.
        main.findViewById(R.id.btnDefault).performClick();
        assertEquals("-", shown(R.id.imageViewCoverMale1));
        assertEquals("-", shown(R.id.imageViewCoverFemale1));
    }

    @Test
    public void resultSaysPerSexWhetherTheOutfitIsRight() {
        tap(0, 0);
        tap(1, 0);
        tap(2, 0);
        // The first item is tapped on tabs 0, 1, 2 and 4, and tab 3 is left empty.
        tap(4, 0);
        main.findViewById(R.id.btnOk).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // There is one male id per tab in tab order, with 0 for the empty robe slot.
        assertEquals("1,2,3,0,4", intent.getStringExtra("MaleIds"));

        ClothesChangeOkActivity ok = Robolectric.buildActivity(ClothesChangeOkActivity.class, intent).setup().get();
        // The main looper is advanced 200 ms before the result text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The result holds one verdict for each sex, male first; here only the male outfit is
        // complete.
        assertEquals("男性：汉族服装搭配正确，恭喜您！女性：汉族服装搭配不正确，请重试！",
                ((TextView) ok.findViewById(R.id.textViewResult)).getText().toString());
        assertEquals(View.VISIBLE, ok.findViewById(R.id.imageViewCoverMale3).getVisibility());

        // The again button returns to the main screen.
        ok.findViewById(R.id.btnAgain).performClick();
        assertEquals(ClothesChangeMainActivity.class.getName(),
                shadowOf(ok).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noColumnListReadsEveryColumn() {
        // Opens data.sqlite with an empty path argument.
        DataBaseAdapter db = new DataBaseAdapter(main, "", "data.sqlite");
        db.openDatabase();
        // A null column list must read the same columns as an explicit "*", and the table has five
        // rows.
        Cursor all = db.GetData("clothes_type", null, "", null);
        assertEquals(5, all.getCount());
        assertEquals(db.GetData("clothes_type", "*", "", null).getColumnCount(), all.getColumnCount());
        db.close();
    }
}
