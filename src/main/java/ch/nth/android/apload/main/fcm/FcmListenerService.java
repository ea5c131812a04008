/*
 * Turns an incoming FCM message carrying a JSON string under "data" into a local notification that
 * opens SplashActivity with the message's module and guid as extras. Messages for a module whose
 * config marks it login-required are dropped while no access token is stored. The small icon is
 * picked from the module's type in the app config; when that config is not loaded yet, it is
 * fetched through AploadProvider and the notification is built in its callback. About two seconds
 * after posting, a main-thread task requests badge info if the app is in the foreground.
 */
package ch.nth.android.apload.main.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import ch.nth.android.apload.R;
import ch.nth.android.apload.common.AploadApp;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.config.ConfigurationListener;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.main.AploadProvider;
import ch.nth.android.apload.main.App;
import ch.nth.android.apload.main.activity.SplashActivity;
import ch.nth.android.fcm.FcmApi;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "GcmListenerService";
    private Config mConfig;
    private Context mContext;
    /**
     * Overwritten for each message; -1 only until the first icon lookup.
     */
    private int mNotificationIconId = -1;

    public static final String EXTRA_GUID = "guid";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MODULE = "module";

    /**
     * Returns null when data is not a JSON object or has no "guid" key, since org.json throws
     * JSONException for both and it is caught here.
     */
    private String getGuid(String data) {
        String guid = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            guid = jsonObject.getString(EXTRA_GUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return guid;
    }

    private PendingIntent getContentIntent(String data){
        long uniqueId = new Date().getTime();

        Intent i = new Intent(this, SplashActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Pending intents with the same request code compare by action but not by extras, so a
        // unique timestamp action keeps FLAG_UPDATE_CURRENT from overwriting the module and guid
        // of notifications already shown.
        i.setAction(Long.toString(uniqueId));
        Log.d(TAG , "getModule: "+getModule(data));
        Log.d(TAG , "getGuid: "+getGuid(data));
        // Either extra is null when the payload lacks that key.
        i.putExtra(EXTRA_MODULE, getModule(data));
        i.putExtra(EXTRA_GUID, getGuid(data));
        return  PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Same parsing as getGuid for the "module" key, returning null on any JSON failure.
     */
    private String getModule(String data){
        String module = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            module = jsonObject.getString(EXTRA_MODULE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return module;
    }

    void doNotify(long uniqueId, NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Must match the channel id given to the builder in onMessageReceived.
            String channelId = "default";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        channelId,
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                // Creating a channel whose id already exists leaves its user-visible settings in
                // place, so this can run for every notification.
                notificationManager.createNotificationChannel(channel);
            }

            // The millisecond timestamp is cut to its low 32 bits, so messages received moments
            // apart get different ids and appear as separate notifications.
            notificationManager.notify((int) uniqueId, builder.build());
        }
    }

    /**
     * Also stores the current config in mConfig as a side effect.
     */
    int getNotificationIconId(@NonNull String data) {
        int iconId = 0;

        if (!TextUtils.isEmpty(getModule(data))) {
            String moduleId = getModule(data);

            if (getApplication() instanceof AploadApp) {
                mConfig = ((AploadApp) getApplication()).getProvider().getConfig();
                if (mConfig != null && mConfig.getModules() != null) {
                    for (ConfigItem module : mConfig.getModules()) {
                        // Module ids match case-insensitively and the break below stops at the
                        // first match; e.g. a payload module "news" whose config entry has type
                        // "gallery" yields push_gallery.
                        if (module.getId().equalsIgnoreCase(moduleId)) {
                            switch (module.getType()) {
                                case "blog":
                                    iconId = R.drawable.push_blog;
                                    break;
                                case "gallery":
                                    iconId = R.drawable.push_gallery;
                                    break;
                                case "contact":
                                    iconId = R.drawable.push_contact;
                                    break;
                                case "calendar":
                                    iconId = R.drawable.push_calendar;
                                    break;
                                case "static":
                                    iconId = R.drawable.push_static;
                                    break;
                                default:
                                    iconId = R.drawable.push_blog;
                                    break;
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Reached with 0 when the payload has no module, the application is not an AploadApp, the
        // config has no modules or no id matches, so push_blog is the fallback.
        if (iconId == 0) {
            iconId = R.drawable.push_blog;
        }

        return iconId;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Text of the notification body.
        final String alert = FcmApi.getMessageAlert(remoteMessage);
        mContext = this;
        Log.d(TAG, remoteMessage.getFrom() + " " + remoteMessage.getData().toString());
        // Only the "data" entry is used; a message without it, or with it empty, produces no
        // notification.
        final String data = remoteMessage.getData().get("data");
        if (data != null && !data.isEmpty()) {
            // Used as the notification id; the content intent takes its own timestamp for its
            // action.
            final long uniqueId = new Date().getTime();

            // Skip notifications of login-only modules while logged out
            if (getApplication() instanceof AploadApp) {
                Config config = ((AploadApp) getApplication()).getProvider().getConfig();
                if (config != null) {
                    String moduleId = getModule(data);
                    if (!TextUtils.isEmpty(moduleId)) {
                        ConfigItem moduleItem = config.getModuleById(moduleId);
                        if (moduleItem != null) {
                            // The flag is a string, so only "true" in any letter case counts as
                            // login-required; module ids missing from the config are not filtered.
                            if ("true".equalsIgnoreCase(moduleItem.getLoginrequired())) {
                                if (TextUtils.isEmpty(Prefs.getAccessToken())) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            // Created before the config check so the asynchronous callback below can fill in and
            // post the same builder.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");

            mConfig = ((AploadApp) getApplication()).getProvider().getConfig();

            if (mConfig != null) {
                mNotificationIconId = getNotificationIconId(data);
                // Both branches set the same icon, and the transparent colour set for Lollipop and
                // later is replaced by colorPrimary on the next line.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(mNotificationIconId);
                } else {
                    builder.setSmallIcon(mNotificationIconId);
                    builder.setColor(ContextCompat.getColor(this, android.R.color.transparent));
                }
                builder.setColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                builder.setContentIntent(getContentIntent(data));
                builder.setAutoCancel(true);
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(alert);
                doNotify(uniqueId, builder);

                // The two-second delay runs on the main looper; badge info is only requested while
                // the app is in the foreground.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (App.isAppInForeground) {
                            FcmApi.getBadgesInfo();
                        }
                    }
                }, 2000);

            } else {
                // With no config loaded, the notification is built only if loading succeeds; data,
                // alert, uniqueId and builder are captured as finals for the callback.
                AploadProvider.getInstance(this).getConfig(false, new ConfigurationListener() {
                    @Override
                    public void onConfigurationAvailable(Config config) {
                        mConfig = config;
                        mNotificationIconId = getNotificationIconId(data);

                        builder.setSmallIcon(mNotificationIconId);
                        builder.setColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                        builder.setContentIntent(getContentIntent(data));
                        builder.setAutoCancel(true);
                        builder.setContentTitle(getString(R.string.app_name));
                        builder.setContentText(alert);
                        doNotify(uniqueId, builder);

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (App.isAppInForeground) {
                                    FcmApi.getBadgesInfo();
                                }
                            }
                        }, 2000);
                    }

                    @Override
                    public void onConfigurationFailure(Exception e) {
                        // On failure the icon is computed but no notification is posted.
                        mNotificationIconId = getNotificationIconId(data);
                    }
                });
            }
        }
    }
}
