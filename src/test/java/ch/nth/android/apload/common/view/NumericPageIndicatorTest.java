/*
 * Checks that NumericPageIndicator, once bound to a ViewPager, shows the current page as a
 * one-based position over the page count, and that the label follows the pager when it moves. A
 * three-page adapter backs the pager, so the label is read at the first page and again after a
 * jump to the last.
 */
package ch.nth.android.apload.common.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumericPageIndicatorTest {

    @Test
    public void labelShowsPageOfTotalAndFollowsThePager() {
        final Context context = RuntimeEnvironment.getApplication();
        final ViewPager pager = new ViewPager(context);
        // The adapter adds a plain view per page and returns that view itself, which is why
        // isViewFromObject can match by identity.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        final NumericPageIndicator indicator = new NumericPageIndicator(context);
        indicator.setViewPager(pager);
        assertEquals("1 / 3", indicator.getText().toString());

        // Item index 2 is the third page, so the one-based label becomes 3 of 3.
        pager.setCurrentItem(2);
        assertEquals("3 / 3", indicator.getText().toString());
    }
}
