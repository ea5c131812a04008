// Stand-in for androidx.core:core's ViewCompat (Google's Maven only): the member FlexboxLayout 3.0.0 calls.
package androidx.core.view;

import android.view.View;

public class ViewCompat {

    private ViewCompat() {
    }

    public static int getLayoutDirection(View view) {
        return view.getLayoutDirection();
    }
}
