// Stands for the maker's typeface widget library (ch.nth.android.widgets.typeface): a RadioButton in the font its app:typeface names.
package ch.nth.android.widgets.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class TypefaceRadioButton extends RadioButton {

    public TypefaceRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Fonts.apply(this, context, attrs, android.R.attr.radioButtonStyle);
    }
}
