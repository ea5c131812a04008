// Stands for the maker's typeface widget library (ch.nth.android.widgets.typeface): a TextView in the font its app:typeface names.
package ch.nth.android.widgets.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Fonts.apply(this, context, attrs, android.R.attr.textViewStyle);
    }
}
