package ch.nth.android.apload.common.fragment;

/**
 * An interface to listen dialog clicks
 */
public interface OnDialogClickListener {
    /**
     * Method fired when ok button is clicked
     */
    void onPositiveBtnClicked();

    /**
     * Method fired when nok button is clicked
     */
    void onNegativeBtnClicked();

    /**
     * Method fired when cancel button is clicked
     */
    void onNeutralBtnClicked();
}
