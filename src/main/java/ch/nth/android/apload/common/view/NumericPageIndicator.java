package ch.nth.android.apload.common.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows "page / total" of its ViewPager (pages counted from 1), e.g. "2 / 5", and follows the
 * pager's page changes. A TextView, so layouts style it with the usual text attributes
 * (android:textColor, android:textSize, android:background, android:padding...).
 */
public class NumericPageIndicator extends TextView {

    private ViewPager mViewPager;

    private final ViewPager.OnPageChangeListener mPageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    updateLabel();
                }
            };

    public NumericPageIndicator(Context context) {
        super(context);
    }

    public NumericPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumericPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Follows the given pager from now on; its adapter must be set before, as the total is read
     * from it.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        updateLabel();
    }

    private void updateLabel() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        final int total = adapter == null ? 0 : adapter.getCount();
        setText(total == 0 ? "" : String.format(Locale.US, "%d / %d", mViewPager.getCurrentItem() + 1, total));
    }
}
