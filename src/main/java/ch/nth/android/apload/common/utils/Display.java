/*
 * Gathers UI helpers for three jobs. It shows and dismisses a progress dialog fragment under one
 * shared lock. It picks density-specific image files from the app's unzipped folder for drawer
 * icons and the toolbar background. It tints drawables. The dialog helpers take the caller's
 * current fragment reference and return the one to keep, so callers must store the result back.
 * Both image helpers use getDensity to choose a file-name suffix and return null when the file is
 * missing.
 */
package ch.nth.android.apload.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;

import ch.nth.android.apload.common.R;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.fragment.ProgressDialogFragment;

import java.io.File;

public class Display {

    private static final String TAG = "Display";
    /**
     * A single static lock shared by every showDialog and dismissDialog overload, so a show and a
     * dismiss cannot interleave around the same null check.
     */
    private static final Object lock = new Object();

    public static ProgressDialogFragment dismissDialog(final ProgressDialogFragment fragment) {
        return dismissDialog(fragment, 0);
    }

    /**
     * The return value depends on the case. It is null after a successful dismiss. It is the same
     * fragment when its type differs from type, so dismissing one type leaves another type's
     * dialog open. It is also the same fragment when dismiss throws, because the null assignment
     * comes after the call. A null fragment returns null.
     */
    public static ProgressDialogFragment dismissDialog(final ProgressDialogFragment fragment, int type) {
        synchronized (lock){
            ProgressDialogFragment progressDialog = fragment;

            if (progressDialog != null && progressDialog.getType() != type)
                return fragment;

            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (final Exception e) {
                Log.e(TAG, "Exception: " + e);
            }
            return progressDialog;
        }
    }

    /**
     * Buckets the screen scale factor into a DisplayMetrics density constant. Example: 2.625 gives
     * DENSITY_XHIGH, 1.4 gives DENSITY_HIGH, 1.0 gives DENSITY_DEFAULT and 0.75 gives DENSITY_LOW.
     * The result is never DENSITY_TV.
     */
    private static int getDensity(@NonNull Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        double density = displayMetrics.density;

        if (density >= 4.0)
            return DisplayMetrics.DENSITY_XXXHIGH;
        else if (density >= 3.0 && density < 4.0)
            return DisplayMetrics.DENSITY_XXHIGH;
        else if (density >= 2.0 && density < 3.0)
            return DisplayMetrics.DENSITY_XHIGH;
        if (density >= 1.5 && density < 2.0)
            return DisplayMetrics.DENSITY_HIGH;
        else if (density >= 1.33 && density < 1.5)
            return DisplayMetrics.DENSITY_HIGH;
        else if (density >= 1.0 && density < 1.33)
            return DisplayMetrics.DENSITY_DEFAULT;
        else
            return DisplayMetrics.DENSITY_LOW;
    }

    public static Drawable getDrawerIcon(@NonNull Context context, @NonNull String filename) {
        // Drops the last four characters, which fits a name ending in a four-character extension
        // such as ".png", before adding the density suffix. For example, "home.png" becomes "home"
        // plus the xhdpi suffix string on a 2.0 screen. A name shorter than four characters throws
        // StringIndexOutOfBoundsException.
        filename = filename.substring(0, filename.length() - 4);

        int density = getDensity(context);
        switch (density) {
            case DisplayMetrics.DENSITY_XHIGH:
                filename += context.getString(R.string.drawer_xhdpi);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                filename += context.getString(R.string.drawer_xxhdpi);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                filename += context.getString(R.string.drawer_xxxhdpi);
                break;
            // The default and low buckets both fall back to the hdpi suffix.
            default:
                filename += context.getString(R.string.drawer_hdpi);
                break;
        }

        File imageFile = new File(context.getFilesDir(), "/unzipped/" + filename);
        Log.d(TAG, "getDrawerIcon() " + filename);

        if (imageFile.exists() && !imageFile.isDirectory()) {
            return Drawable.createFromPath(imageFile.getAbsolutePath());
        } else
            return null;
    }

    public static Drawable getDrawerIcon(@NonNull Context context, @NonNull String filename, int color) {
        Drawable drawable = Display.getDrawerIcon(context, filename);
        if (drawable != null) {
            // SRC_ATOP keeps the icon's alpha and paints its visible pixels in color. The filter
            // is set on the drawable just decoded from the file, so only this instance changes.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            return drawable;
        }
        return null;
    }

    /**
     * mutate after wrap gives the drawable its own state, so the tint does not spread to other
     * drawables that share its constant state. Callers must use the returned drawable, not the
     * argument.
     */
    public static Drawable getTintedDrawable(Drawable drawable, int color) {
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /**
     * Returns null unless the header file exists, decodes and carries a nine-patch chunk. The result is
     * bounded to the full screen size.
     */
    public static NinePatchDrawable getToolbarBackground(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        Log.d(TAG, "getDownloaded9Patch() called with: " + " screen " +
                " : w = [" + metrics.widthPixels + "], h = [" + metrics.heightPixels + "]"
        + "  density [" + metrics.densityDpi);

        int density = getDensity(context);
        String headerString;

        // DENSITY_DEFAULT, which getDensity returns for 1.0 up to 1.33, has the same value as
        // DENSITY_MEDIUM, so that range picks the mdpi header.
        switch (density) {
            case DisplayMetrics.DENSITY_TV:
                headerString = context.getString(R.string.drawer_hdpi);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                headerString = context.getString(R.string.header_mdpi);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                headerString = context.getString(R.string.header_hdpi);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                headerString = context.getString(R.string.header_xhdpi);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                headerString = context.getString(R.string.header_xxhdpi);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                headerString = context.getString(R.string.header_xxxhdpi);
                break;
            default:
                headerString = context.getString(R.string.header_hdpi);
                break;
        }

        File headerFile = new File(context.getFilesDir(), "/unzipped/" + headerString);
        NinePatchDrawable drawable = null;

        if (headerFile.exists()) {
            Bitmap header9Patch = BitmapFactory.decodeFile(headerFile.getAbsolutePath());

            if (header9Patch != null && NinePatch.isNinePatchChunk(header9Patch.getNinePatchChunk())) {
                // The empty Rect passed as padding means the drawable adds no padding around the
                // toolbar content.
                drawable = new NinePatchDrawable(
                        context.getResources(), header9Patch, header9Patch.getNinePatchChunk(), new Rect(), null);

                drawable.setBounds(0, 0, metrics.widthPixels, metrics.heightPixels);
            }
        }

        return drawable;
    }

    /**
     * The flag is read from a boolean resource, so resource qualifiers such as screen size can
     * change it without code changes.
     */
    public static boolean placeholderShouldFillView(Context context) {
        return context.getResources().getBoolean(R.bool.placeholder_should_fill_view);
    }

    public static ProgressDialogFragment showDialog(final ProgressDialogFragment fragment, final FragmentManager fm) {
        return showDialog(fragment, fm, 0);
    }

    /**
     * A new dialog is created and shown only when fm is non-null and no fragment is held;
     * otherwise the argument comes back unchanged, so repeated calls do not stack dialogs. It is
     * shown with a null tag, so it cannot later be looked up by tag.
     */
    public static ProgressDialogFragment showDialog(final ProgressDialogFragment fragment, final FragmentManager fm, int type) {
        synchronized (lock){
            ProgressDialogFragment progressDialog = fragment;
            if (fm != null && progressDialog == null) {
                progressDialog = ProgressDialogFragment.newInstance(type);
                progressDialog.show(fm, null);
            }
            return progressDialog;
        }
    }

    /**
     * Works like the int overload but passes the boolean to the boolean newInstance overload,
     * while dismissDialog still compares getType() with an int.
     */
    public static ProgressDialogFragment showDialog(final ProgressDialogFragment fragment, final FragmentManager fm, boolean type) {
        synchronized (lock){
            ProgressDialogFragment progressDialog = fragment;
            if (fm != null && progressDialog == null) {
                progressDialog = ProgressDialogFragment.newInstance(type);
                progressDialog.show(fm, null);
            }
            return progressDialog;
        }
    }

    /**
     * Turns on the up arrow and tints ic_arrow_back with the config label colour parsed by
     * Utils.parseColor. It does nothing when the activity has no support action bar.
     */
    public static void tintBackIconAndTitle(@NonNull AppCompatActivity activity, @NonNull Config config) {
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Drawable arrowDrawable =  ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back);
            Drawable wrappedDrawable = DrawableCompat.wrap(arrowDrawable);
            // Mutating gives this loaded drawable its own state, so the tint does not change other
            // drawables loaded from ic_arrow_back.
            arrowDrawable.mutate();
            DrawableCompat.setTint(wrappedDrawable,
                    Utils.parseColor(config.getLabelColor()));

            activity.getSupportActionBar().setHomeAsUpIndicator(wrappedDrawable);
        }
    }

    /**
     * Tints the mutated wrapper in place and returns nothing, so the caller keeps only the
     * drawable it passed in.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        Drawable wrapped = DrawableCompat.wrap(drawable);
        wrapped = wrapped.mutate();
        DrawableCompat.setTint(wrapped, color);
    }

    /**
     * Runs the same wrap, mutate and tint steps as tintDrawable under a separate name.
     */
    public static void tintMenuItems( Drawable drawable, int color){
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        Drawable mutableDrawable = wrappedDrawable.mutate();
        DrawableCompat.setTint(mutableDrawable, color);
    }
}
