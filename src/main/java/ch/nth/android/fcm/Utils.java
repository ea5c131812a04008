package ch.nth.android.fcm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.TextUtils;

import ch.nth.android.fcm.util.FcmLog;
import ch.nth.android.utils.appcontext.AppContext;
import ch.nth.networking.hauler.HurlRequestInfo;
import ch.nth.networking.hauler.RequestInfo;
import ch.nth.networking.hauler.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Utils {
    
    private static final String PERMISSION_ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    
    /**
     * Fetch the android ID of this device.
     * Note: doesn't require permissions.
     * @return The android ID.
     */
    static String getAndroidID() {
        return Settings.Secure.getString(AppContext.get().getContentResolver(), 
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Get the last known location from the best enabled provider for coarse accuracy. 
     * Requires the fine location permission.
     * 
     * @return The last known location, or null if it could not be determined.
     */
    static Location getLastKnownLocation() {
        final Context context = AppContext.get();
        String message;
        // Without the permission nothing is queried. The warning is logged and null returned.
        if (hasPermission(context, PERMISSION_ACCESS_FINE_LOCATION)) {
            message = "Could not get last known location!";
            try {
                LocationManager locationManager = 
                        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                // Only enabled providers are considered. Any exception in this block is ignored,
                // which leads to the warning and null below. A null location from the provider is
                // returned as is, without a warning.
                String provider = locationManager.getBestProvider(criteria, true);
                return locationManager.getLastKnownLocation(provider);
            } catch (Exception ignored) {
            }
        } else {
            message = "Could not get last known location - lacking permission!";
        }

        FcmLog.w(message);
        return null;
    }

    static List<JSONObject> getProperties(Map<String, String> properties) {
        if (properties == null) {
            return null;
        }

        // Add all PropertyEntry instances as separate JSONObject to the list
        final List<JSONObject> propertyList = new ArrayList<>(properties.size());
        // Each entry becomes {"name": key, "value": value}. An entry that throws is logged and
        // left out, so the list can be shorter than the map.
        for (Map.Entry<String, String> propertyEntry : properties.entrySet()) {
            JSONObject property = new JSONObject();
            try {
                property.put("name", propertyEntry.getKey());
                property.put("value", propertyEntry.getValue());

                propertyList.add(property);
            } catch (JSONException e) {
                FcmLog.d(e, "exception putting JSONObject field");
            }
        }
        return propertyList;
    }
    
    private static boolean hasPermission(Context context, String permission) {
        return context != null && !TextUtils.isEmpty(permission) && 
                (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Is at least one of the requests successful?
     *
     * @param result Any :: Result containing request/response information.
     * @return Returns true if a request has a 2xx response code, otherwise false.
     */
    static <T> boolean isNetworkRequestSuccessful(Result<T> result) {
        if (result == null) {
            return false;
        }
        
        List<RequestInfo> infoList = result.getRequestsInfo();
        if (infoList == null) {
            return false;
        }

        boolean success = false;
        // Non-Hurl entries are skipped. The result is true if any Hurl entry has a 2xx code,
        // whatever its position: 500 then 200 gives true, only 404 gives false, and an empty list
        // gives false.
        for (RequestInfo info : infoList) {
            // Only Hurl requests carry a response code
            if (!(info instanceof HurlRequestInfo)) {
                continue;
            }

            // Stop at the first successful request
            HurlRequestInfo hurlRequest = (HurlRequestInfo) info;
            success = isSuccessCode(hurlRequest.getResponseCode());
            if (success) {
                break;
            }
        }

        return success;
    }

    private static boolean isSuccessCode(int code) {
        // Integer division keeps only 200 to 299: 204/100 = 2, 301/100 = 3, 199/100 = 1, and
        // -1/100 = 0.
        return (code / 100) == 2;
    }
}
