// Stands in for androidx.core's MarginLayoutParamsCompat (Google's Maven only), which FlexboxLayout calls at run time.
package androidx.core.view;

import android.view.ViewGroup;

/**
 * The members FlexboxLayout calls; this app's API levels have them on MarginLayoutParams.
 */
public final class MarginLayoutParamsCompat {

    private MarginLayoutParamsCompat() {
    }

    public static int getMarginStart(ViewGroup.MarginLayoutParams lp) {
        return lp.getMarginStart();
    }

    public static int getMarginEnd(ViewGroup.MarginLayoutParams lp) {
        return lp.getMarginEnd();
    }
}
