/*
 * Supplies the parameters for FcmBaseService's registration call and handles the results of its
 * register, badge-info and badge-reset calls. Registration sends the stored language, forces an
 * app-server refresh, subscribes to the push categories saved in Prefs and reports whether the
 * user is logged in. Registration outcomes are posted on EventBus as FcmRegistrationResult; badge
 * counts are written into Badger on the main thread, and after a reset the foreground app asks for
 * fresh badge info.
 */
package ch.nth.android.apload.main.fcm;

import de.greenrobot.event.EventBus;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import ch.nth.android.apload.common.AploadApp;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.main.App;
import ch.nth.android.fcm.BadgesInfoCallResult;
import ch.nth.android.fcm.BadgesInfoParams;
import ch.nth.android.fcm.CallResult;
import ch.nth.android.fcm.FcmApi;
import ch.nth.android.fcm.FcmBaseService;
import ch.nth.android.fcm.FcmParamsFactory;
import ch.nth.android.fcm.RegisterCallResult;
import ch.nth.android.fcm.RegisterParams;
import ch.nth.android.fcm.ResetBadgeParams;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FcmService extends FcmBaseService {
    private static final String LOGGED_USERS_PARAMETER = "logged_users";

    @Override
    protected RegisterParams getRegisterParams(String instanceId, Bundle params) {
        // Starts from the factory's default register parameters.
        RegisterParams.Builder builder = new RegisterParams.Builder(FcmParamsFactory.getRegisterParams())
                .setLanguage(Prefs.getLanguage())
                .setForceAppServerRefresh(true);

        if (getApplication() instanceof AploadApp) {
            Config config = ((AploadApp) getApplication()).getProvider().getConfig();
            if (config != null) {
                // Copied into a mutable set so first-run defaults can be added and saved.
                Set<String> categories = new HashSet<>(Prefs.getPushCategories());
                // On the first run with nothing saved, every module that is neither a login nor a
                // static type and whose loginrequired is "false" is subscribed; e.g. a blog module
                // with loginrequired "false" and a gallery module with "true" subscribe only the
                // blog one.
                if (categories.isEmpty() && Prefs.isFirstRun()) {
                    Prefs.setFirstRun(false);
                    /*
                    Add only list available modules
                    */
                    for (ConfigItem item : config.getModules()) {
                        if (!TextUtils.equals(item.getType(), "login") && !TextUtils.equals(item.getType(), "static") && "false".equalsIgnoreCase(item.getLoginrequired())) {
                            String categoryId = item.getId();
                            builder.addCategory(categoryId);
                            categories.add(categoryId);
                        }
                    }
                } else if (categories.isEmpty()) {
                    // After the first run an empty set means the user turned off every category,
                    // so "NONE" is sent; it is not added to the saved set, which stays empty.
                    builder.addCategory("NONE");
                } else {
                    for (String category : categories) {
                        builder.addCategory(category);
                    }
                }
                // Persists the first-run defaults so later registrations take the last branch.
                Prefs.setPushCategories(categories);
            }
            // Sent whenever the application is an AploadApp, even when no config is loaded.
            builder.addProperty(LOGGED_USERS_PARAMETER, Prefs.isAuthorized() ? "true" : "false");
        }

        return builder.build();
    }

    @Override
    protected void onGetBadgesResult(BadgesInfoCallResult result, BadgesInfoParams params) {
        if (result.isSuccess()) {
            Log.i("GCM","BADGE SUCCESS");
            // The total goes to Badger's global key and the raw per-category map to one key each.
            final int badgeCount = result.getBadgesInfo().getTotalBadgeCount();
            final Map badges = result.getBadgesInfo().getRawData(false);

            // Posted to the main looper so Badger writes and its listeners run on the main thread;
            // listeners are notified twice, once per call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Badger badger = Badger.getInstance(getApplicationContext());
                    badger.setBadge(badgeCount);
                    badger.setBadges(badges);
                }
            });

        }
    }

    /**
     * Callback of register call.
     */
    @Override
    protected void onRegisterResult(RegisterCallResult result, RegisterParams params) {
        if (result.isSuccess()) {
            EventBus.getDefault().post(new FcmRegistrationResult(result.getToken(), true));
        } else {
            EventBus.getDefault().post(new FcmRegistrationResult(result.getError().toString(), false));
        }
    }

    /**
     * Callback of reset badge call.
     */
    @Override
    protected void onResetBadgeResult(CallResult result, ResetBadgeParams params) {
        // Clears the global badge whatever the call's outcome, unlike the category reset below,
        // which only acts on success.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Badger badger = Badger.getInstance(getApplicationContext());
                badger.clearBadge();
            }
        });

        if (App.isAppInForeground) {
            FcmApi.getBadgesInfo();
        }
    }

    /**
     * Callback of reset category badge call.
     */
    @Override
    protected void onResetCategoryBadgeResult(CallResult result, final ResetBadgeParams params) {
        if (result.isSuccess()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Badger badger = Badger.getInstance(getApplicationContext());
                    // params is final so the runnable can read the reset category.
                    badger.clearBadge(params.getCategory());
                }
            });

            if (App.isAppInForeground) {
                FcmApi.getBadgesInfo();
            }
        }
    }
}
