/*
 * Checks StringArrayAlphabetIndexer and PinnedHeaderListView together. The test first checks how
 * the indexer groups the sample names into letter sections. It then lays out a list whose adapter
 * shows a section header only on each section's first row. Finally it scrolls and checks that the
 * pinned header takes the top row's section title and is pushed up by the next section's first
 * row. layout() is called again after each scroll so the list places its rows and header before
 * the assertions read them.
 */
package ch.nth.android.apload.common.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.nth.android.apload.common.view.PinnedHeader.IndexedPinnedHeaderListViewAdapter;
import ch.nth.android.apload.common.view.PinnedHeader.PinnedHeaderListView;
import ch.nth.android.apload.common.view.PinnedHeader.StringArrayAlphabetIndexer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinnedHeaderListViewTest {

    /**
     * Rows are a fixed 100 px and the pinned header 40 px; the push-up arithmetic later in the
     * test depends on both values.
     */
    private static final int ROW_HEIGHT = 100;
    private static final int HEADER_HEIGHT = 40;

    /** Rows of the given names, each with its section header above the name (as the contact rows). */
    private static class NamesAdapter extends IndexedPinnedHeaderListViewAdapter {
        private final String[] mNames;

        NamesAdapter(String[] names) {
            mNames = names;
            // The adapter builds its own indexer with the same flag, so its sections match the
            // ones the test checks directly on a separate indexer.
            setSectionIndexer(new StringArrayAlphabetIndexer(names, true));
        }

        @Override
        public int getCount() {
            return mNames.length;
        }

        @Override
        public Object getItem(int position) {
            return mNames[position];
        }

        @Override
        public CharSequence getSectionTitle(int sectionIndex) {
            // getSections holds AlphaBetSection objects, and a section's title is its letter name.
            return ((StringArrayAlphabetIndexer.AlphaBetSection) getSections()[sectionIndex]).getName();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
            final TextView header = new TextView(parent.getContext());
            row.addView(header);
            final TextView name = new TextView(parent.getContext());
            name.setText(mNames[position]);
            row.addView(name);
            // The header view and position go to bindSectionHeader; the test expects it visible
            // with the letter on a section's first row and gone on the others.
            bindSectionHeader(header, null, position);
            return row;
        }
    }

    /**
     * Measures and lays out at exactly 480 x 300, which fits three 100 px rows, so the list
     * creates its children without being attached to a window.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 300);
    }

    @Test
    public void rowsFallIntoLetterSectionsAndTheNextSectionPushesThePinnedHeaderUp() {
        // The leading digit puts the first name under "#", the two A names share "A" despite their
        // case, four names form "B" and the lowercase "van" name gives "V": four sections in all.
        final String[] names = {"12 Monkeys", "Adams Ann", "avery Bo", "Brown Cy", "Burns Di", "Bush Ed", "Byrd Fa", "van Dam Gil"};
        final StringArrayAlphabetIndexer indexer = new StringArrayAlphabetIndexer(names, true);
        assertEquals(4, indexer.getSections().length);
        assertEquals("#", ((StringArrayAlphabetIndexer.AlphaBetSection) indexer.getSections()[0]).getName());
        assertEquals("V", ((StringArrayAlphabetIndexer.AlphaBetSection) indexer.getSections()[3]).getName());
        // Position 2 is in section 1 ("A"), section 2 ("B") starts at position 3, and position 99,
        // past the end, maps to the last section, 3.
        assertEquals(1, indexer.getSectionForPosition(2));
        assertEquals(3, indexer.getPositionForSection(2));
        assertEquals(3, indexer.getSectionForPosition(99));

        final Context context = RuntimeEnvironment.getApplication();
        final NamesAdapter adapter = new NamesAdapter(names);
        final PinnedHeaderListView list = new PinnedHeaderListView(context);
        final TextView pinned = new TextView(context);
        pinned.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HEADER_HEIGHT));
        list.setPinnedHeaderView(pinned);
        list.setAdapter(adapter);
        list.setOnScrollListener(adapter);
        layout(list);

        // Only a section's first row shows the header.
        assertEquals(View.VISIBLE, ((ViewGroup) list.getChildAt(1)).getChildAt(0).getVisibility());
        assertEquals("A", ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getText().toString());
        assertEquals(View.GONE, ((ViewGroup) list.getChildAt(2)).getChildAt(0).getVisibility());
        // With the "#" row at the top, the pinned header shows "#".
        assertEquals("#", pinned.getText().toString());

        // Last "A" row on top with 30 px left: the "B" row pushes the header 10 px up.
        list.setSelectionFromTop(2, -(ROW_HEIGHT - 30));
        layout(list);
        assertEquals("A", pinned.getText().toString());
        assertEquals(-10, pinned.getTop());

        // Once the first "B" row is at the top, the header switches to "B" and goes back to 0.
        list.setSelectionFromTop(3, 0);
        layout(list);
        assertEquals("B", pinned.getText().toString());
        assertEquals(0, pinned.getTop());
    }
}
