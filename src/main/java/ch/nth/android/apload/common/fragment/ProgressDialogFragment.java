package ch.nth.android.apload.common.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The indeterminate progress dialog that Display shows and dismisses. Its type tells apart the
 * dialogs of different callers; the boolean variant says whether a back press may cancel it.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_TYPE = "type";
    private static final String ARG_CANCELABLE = "cancelable";

    public static ProgressDialogFragment newInstance(int type) {
        return newInstance(type, false);
    }

    public static ProgressDialogFragment newInstance(boolean cancelable) {
        return newInstance(0, cancelable);
    }

    private static ProgressDialogFragment newInstance(int type, boolean cancelable) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    public int getType() {
        return getArguments() != null ? getArguments().getInt(ARG_TYPE) : 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
