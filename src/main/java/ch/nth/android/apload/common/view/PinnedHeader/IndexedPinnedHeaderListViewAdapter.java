package ch.nth.android.apload.common.view.PinnedHeader;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * A list adapter whose rows fall into the sections of a {@link SectionIndexer}. Each row shows its
 * section's title in its own header only when it is the first row of the section, and the
 * {@link PinnedHeaderListView} keeps the title of the top row's section pinned above the list; the
 * next section's first row pushes it up. Set it as the list's scroll listener too, so the pinned
 * header follows the scroll.
 */
public abstract class IndexedPinnedHeaderListViewAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {

    static final int PINNED_HEADER_GONE = 0;
    static final int PINNED_HEADER_VISIBLE = 1;
    static final int PINNED_HEADER_PUSHED_UP = 2;

    private SectionIndexer mSectionIndexer;
    private int mPinnedHeaderBackgroundColor = Color.WHITE;
    private int mPinnedHeaderTextColor = Color.BLACK;

    /**
     * The title shown in the headers of the given section.
     */
    public abstract CharSequence getSectionTitle(int sectionIndex);

    public void setSectionIndexer(SectionIndexer sectionIndexer) {
        mSectionIndexer = sectionIndexer;
    }

    public void setPinnedHeaderBackgroundColor(int color) {
        mPinnedHeaderBackgroundColor = color;
    }

    public void setPinnedHeaderTextColor(int color) {
        mPinnedHeaderTextColor = color;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object[] getSections() {
        return mSectionIndexer == null ? new Object[0] : mSectionIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mSectionIndexer == null ? -1 : mSectionIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSectionIndexer == null ? -1 : mSectionIndexer.getSectionForPosition(position);
    }

    /**
     * Shows the section title in the row's header when the row is the first of its section, and
     * hides the header otherwise. The divider (may be null) is hidden under the last row of a
     * section, where the next header follows.
     */
    protected void bindSectionHeader(TextView headerView, View dividerView, int position) {
        final int section = getSectionForPosition(position);
        if (section >= 0 && getPositionForSection(section) == position) {
            headerView.setText(getSectionTitle(section));
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
        if (dividerView != null) {
            dividerView.setVisibility(isLastInSection(position) ? View.GONE : View.VISIBLE);
        }
    }

    private boolean isLastInSection(int position) {
        final int section = getSectionForPosition(position);
        return section + 1 < getSections().length && getPositionForSection(section + 1) == position + 1;
    }

    /**
     * How the pinned header shows while the given row is the top one.
     */
    int getPinnedHeaderState(int position) {
        if (mSectionIndexer == null || position < 0 || position >= getCount()) {
            return PINNED_HEADER_GONE;
        }
        return isLastInSection(position) ? PINNED_HEADER_PUSHED_UP : PINNED_HEADER_VISIBLE;
    }

    /**
     * Gives the pinned header the title of the given row's section and its colours, with the given
     * alpha (0-255). The header is a TextView, or a layout whose first TextView shows the title.
     */
    void configurePinnedHeader(View header, int position, int alpha) {
        final TextView title = findTitle(header);
        if (title != null) {
            title.setText(getSectionTitle(getSectionForPosition(position)));
            title.setTextColor(withAlpha(mPinnedHeaderTextColor, alpha));
        }
        header.setBackgroundColor(withAlpha(mPinnedHeaderBackgroundColor, alpha));
    }

    private static int withAlpha(int color, int alpha) {
        return Color.argb(Color.alpha(color) * alpha / 255, Color.red(color), Color.green(color), Color.blue(color));
    }

    private static TextView findTitle(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final TextView title = findTitle(group.getChildAt(i));
                if (title != null) {
                    return title;
                }
            }
        }
        return null;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the position matters.
    }
}
