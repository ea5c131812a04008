// Stands in for androidx.core's CompoundButtonCompat (Google's Maven only), which FlexboxLayout calls at run time.
package androidx.core.widget;

import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

/**
 * The member FlexboxLayout calls when it measures a CompoundButton child.
 */
public final class CompoundButtonCompat {

    private CompoundButtonCompat() {
    }

    public static Drawable getButtonDrawable(CompoundButton button) {
        return button.getButtonDrawable();
    }
}
