/*
 * Base fragment that gives subclasses the app-wide provider, translated strings, toasts, alert
 * dialogs and a progress dialog. onCreate takes the provider from the Application when it is an
 * AploadApp. getProvider and getString therefore return usable results only after onCreate has run
 * in such an app. The progress dialog is shown and dismissed through Display under a lock shared
 * by every fragment of this type.
 */
package ch.nth.android.apload.common.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import ch.nth.android.apload.common.AploadApp;
import ch.nth.android.apload.common.AploadProvider;
import ch.nth.android.apload.common.utils.Display;

/**
 * Base fragment of the app
 */
public class AploadBaseFragment extends Fragment {

    /**
     * Static, so show and dismiss calls from all instances of this class and its subclasses are
     * serialized against each other.
     */
    private static final Object lock = new Object();
    private AploadProvider mProvider;
    /**
     * Holds whatever Display returned for the last show or dismiss call and is passed back to it
     * on the next call.
     */
    private ProgressDialogFragment mProgressFragment;

    /**
     * The toast is posted to the UI thread, so callers may run on any thread, but the fragment
     * must still be attached when this is called.
     */
    protected void displayToast(final String message) {
        // Null or empty messages produce no toast.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Display toast in UI thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public AploadProvider getProvider() {
        return mProvider;
    }

    /**
     * String-key overload next to Fragment's resource-id getString. A null key gives "", and any
     * other key is looked up in the provider's translations. This needs the provider to have been
     * set in onCreate.
     */
    public String getString(String key) {
        return key != null ? getProvider().getTranslations().get(key) : "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        // The provider is fetched only once; if the application is not an AploadApp, it stays
        // null.
        if (mProvider == null && activity != null) {
            Application application = activity.getApplication();
            if (application instanceof AploadApp) {
                mProvider = ((AploadApp) application).getProvider();
            }
        }
    }

    /**
     * Shows an alert dialog
     */
    protected void showAlertDialog(Context context, String title, String message, String okLabel, String noLabel, String cancelLabel, final OnDialogClickListener listener) {
        // The message is always set. The title and each of the three buttons are added only when
        // their label is non-empty, and a null listener leaves the buttons simply closing the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(okLabel)) {
            builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPositiveBtnClicked();
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(noLabel)) {
            builder.setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeBtnClicked();
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(cancelLabel)) {
            builder.setNeutralButton(cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNeutralBtnClicked();
                    }
                }
            });
        }

        builder.show();
    }

    /**
     * Shows progressDialog
     *
     * @param show
     */
    public void showProgressLayout(boolean show) {
        // The read of the current dialog and the write of the new one happen under the lock, so
        // two concurrent calls cannot both act on the same stale dialog reference.
        synchronized (lock) {
            mProgressFragment = show ? Display.showDialog(mProgressFragment, getFragmentManager()) : Display.dismissDialog(mProgressFragment);
        }
    }
}
