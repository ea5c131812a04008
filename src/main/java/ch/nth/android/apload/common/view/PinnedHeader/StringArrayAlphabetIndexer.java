package ch.nth.android.apload.common.view.PinnedHeader;

import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Alphabet sections over the rows' names, in the order the rows come: each run of rows whose names
 * begin with the same letter (case ignored) is one section named by that capital letter. For
 * "Adams", "avery", "Brown" the sections are A (rows 0-1) and B (row 2). Positions and sections
 * outside the bounds are clipped to them, as SectionIndexer asks.
 */
public class StringArrayAlphabetIndexer implements SectionIndexer {

    private static final String OTHER_SECTION = "#";

    private final AlphaBetSection[] mSections;
    private final int mCount;

    /**
     * @param names the rows' names, in row order
     * @param groupNonLetters true puts the names that do not begin with a letter (digits, signs,
     *                        empty names) under one section "#"; false names their section by their
     *                        first character (empty names by "#")
     */
    public StringArrayAlphabetIndexer(String[] names, boolean groupNonLetters) {
        mCount = names.length;
        final List<AlphaBetSection> sections = new ArrayList<>();
        for (int position = 0; position < names.length; position++) {
            final String name = sectionName(names[position], groupNonLetters);
            if (sections.isEmpty() || !sections.get(sections.size() - 1).mName.equals(name)) {
                sections.add(new AlphaBetSection(name, position));
            }
        }
        mSections = sections.toArray(new AlphaBetSection[sections.size()]);
    }

    private static String sectionName(String name, boolean groupNonLetters) {
        final String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            return OTHER_SECTION;
        }
        final int first = trimmed.codePointAt(0);
        if (groupNonLetters && !Character.isLetter(first)) {
            return OTHER_SECTION;
        }
        return new String(Character.toChars(first)).toUpperCase(Locale.getDefault());
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (mSections.length == 0) {
            return 0;
        }
        final int section = Math.max(0, Math.min(sectionIndex, mSections.length - 1));
        return mSections[section].mPosition;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (mSections.length == 0) {
            return 0;
        }
        final int clipped = Math.max(0, Math.min(position, mCount - 1));
        // The last section that starts at or before the position.
        int low = 0;
        int high = mSections.length - 1;
        while (low < high) {
            final int middle = (low + high + 1) / 2;
            if (mSections[middle].mPosition <= clipped) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return low;
    }

    /**
     * One section: its name (a capital letter or "#") and its first row.
     */
    public static class AlphaBetSection {

        private final String mName;
        private final int mPosition;

        AlphaBetSection(String name, int position) {
            mName = name;
            mPosition = position;
        }

        public String getName() {
            return mName;
        }
    }
}
