// Stands for the maker's typeface widget library (ch.nth.android.widgets.typeface): the font lookup its views share.
package ch.nth.android.widgets.typeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the app's attribute "typeface" (a font file under assets, e.g.
 * app:typeface="fonts/DejaVuSans.ttf", also from a style) and gives it to the view. Each file is
 * loaded once.
 */
final class Fonts {

    private static final Map<String, Typeface> CACHE = new HashMap<>();

    private Fonts() {
    }

    static void apply(TextView view, Context context, AttributeSet attrs, int defStyleAttr) {
        if (view.isInEditMode()) {
            return;
        }
        // The library has no R of its own here: the attribute is the app's.
        final int attr = context.getResources().getIdentifier("typeface", "attr", context.getPackageName());
        if (attr == 0) {
            return;
        }
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attr}, defStyleAttr, 0);
        final String path = a.getString(0);
        a.recycle();
        if (path != null) {
            view.setTypeface(get(context, path), view.getTypeface() == null ? Typeface.NORMAL : view.getTypeface().getStyle());
        }
    }

    private static synchronized Typeface get(Context context, String path) {
        Typeface typeface = CACHE.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            CACHE.put(path, typeface);
        }
        return typeface;
    }
}
