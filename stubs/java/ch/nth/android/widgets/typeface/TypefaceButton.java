// Stands for the maker's typeface widget library (ch.nth.android.widgets.typeface): a Button in the font its app:typeface names.
package ch.nth.android.widgets.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class TypefaceButton extends Button {

    public TypefaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Fonts.apply(this, context, attrs, android.R.attr.buttonStyle);
    }
}
