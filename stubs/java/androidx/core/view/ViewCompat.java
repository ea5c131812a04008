// Stands in for androidx.core's ViewCompat (Google's Maven only), which FlexboxLayout calls at run time.
package androidx.core.view;

import android.view.View;

/**
 * The member FlexboxLayout calls; this app's API levels have it on View.
 */
public final class ViewCompat {

    private ViewCompat() {
    }

    public static int getLayoutDirection(View view) {
        return view.getLayoutDirection();
    }
}
