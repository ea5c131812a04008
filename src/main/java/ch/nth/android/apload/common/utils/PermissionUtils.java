/*
 * Holds permission groups with matching request codes, and checks the results of a permission
 * request.
 */
package ch.nth.android.apload.common.utils;

import android.Manifest;
import android.content.pm.PackageManager;

public class PermissionUtils {

    /**
     * Each group has its own distinct code, so a results callback can tell which request it
     * answers.
     */
    public static final int CONTACT_PERMISSION_RESULT = 0x01;
    public static final int EXTERNAL_STORAGE_RESULT = 0x02;
    public static final int CALENDAR_PERMISSION_RESULT = 0x03;

    public static final String[] CONTACT_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS};

    public static final String[] EXTERNAL_STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
            };

    public static final String[] CALENDAR_PERMISSIONS = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };

    /**
     * An empty results array counts as not granted. Otherwise every entry must be
     * PERMISSION_GRANTED; for example, {GRANTED, DENIED} returns false on its second entry.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1)
            return false;

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}
