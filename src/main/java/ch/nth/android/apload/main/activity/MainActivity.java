/*
 * Shows the app's modules one at a time in a single content area, chosen from a side drawer. The
 * Config from the launch intent fills the drawer list. Drawer clicks, push-message intents and
 * in-app links all end in navigate(ConfigItem, String), which builds a fragment from the module
 * type, checks the drawer row, closes the drawer and replaces the content. The toolbar shows
 * either a header image or a module title. A toolbar badge shows the push counts from Badger,
 * minus login-only modules while the user is logged out. Push token results arrive over EventBus.
 */
package ch.nth.android.apload.main.activity;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.nth.android.apload.R;
import ch.nth.android.apload.blog.fragment.BlogFragment;
import ch.nth.android.apload.calendar.fragment.CalendarFragment;
import ch.nth.android.apload.common.NavigationController;
import ch.nth.android.apload.common.activity.AploadBaseActivity;
import ch.nth.android.apload.common.data.RegisterTokenListener;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.settings.SettingsFragment;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.common.web.WebBundle;
import ch.nth.android.apload.common.web.WebFragment;
import ch.nth.android.apload.contact.fragments.ContactFragment;
import ch.nth.android.apload.gallery.GalleryFragment;
import ch.nth.android.apload.main.AploadProvider;
import ch.nth.android.apload.main.App;
import ch.nth.android.apload.main.fcm.Badger;
import ch.nth.android.apload.main.fcm.FcmRegistrationResult;
import ch.nth.android.apload.main.fragment.TestFragment;
import ch.nth.android.fcm.FcmApi;

import java.util.Map;

/**
 * Activity for the main view.
 */
public class MainActivity extends AploadBaseActivity implements NavigationController, RegisterTokenListener, Badger.Listener {

    private static final String TAG = "MainActivity";
    /**
     * Bundle key for the checked drawer row; written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String NAV_ITEM_POSITION = "nav_item_position";

    /**
     * Read from the launch intent; most methods use it without a null check, so the activity
     * expects to be started through getLaunchIntent.
     */
    private Config mConfig;
    private DrawerLayout mDrawerLayout;
    private ListView mNavigationList;
    private NavigationListAdapter mAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer row shown first: 0 on a fresh start, otherwise the saved row clamped to at least 0.
     */
    private int mNavItemPosition;
    private NavigationView mNavigationView;

    /**
     * Circle that shows the total push count; it stays hidden until onUpdated finds a total above
     * zero.
     */
    private TextView toolbarBadge;

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered here and unregistered in onDestroy; it delivers FcmRegistrationResult events
        // to onEvent.
        EventBus.getDefault().register(this);

        mConfig = (Config) getIntent().getSerializableExtra("extra_config");

        if (Utils.isTablet(this)) {
            // Only tablets are allowed to rotate with the sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && getWindow() != null) {

            if (mConfig != null) {
                Window window = getWindow();
                // The status bar color API exists from Lollipop on; the bar takes the config's nav
                // bar color.
                window.setStatusBarColor(Utils.parseColor(mConfig.getNavBarColor()));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The light-status-bar flag needs Marshmallow; it gives dark status icons for
                    // light bars, and 0 clears every system UI flag for dark bars.
                    if (mConfig.isStatusBarThemeLight()) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    } else {
                        window.getDecorView().setSystemUiVisibility(0);
                    }
                }
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarBadge = (TextView) findViewById(R.id.toolbar_badge);
        toolbarBadge.setVisibility(View.GONE);
        setSupportActionBar(toolbar);

        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        showHeaderOnToolbar();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.open, R.string.close) {

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // Raises the opened drawer above its sibling views and lays it out again, so it
                // draws over the content.
                view.bringToFront();
                view.requestLayout();
            }

        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Makes the toggle icon match the drawer's current open or closed state.
        mDrawerToggle.syncState();

        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);

        // For example, a saved -1 becomes 0 and a saved 3 stays 3; setupNavigation then checks and
        // shows that row.
        if (savedInstanceState == null) {
            mNavItemPosition = 0;
        } else {
            // -1 is saved when the module shown has no drawer row; the first row is shown then.
            mNavItemPosition = Math.max(0, savedInstanceState.getInt(NAV_ITEM_POSITION));
        }

        mNavigationList = (ListView) findViewById(R.id.navigation_list);
        mNavigationList.setClickable(true);
        mNavigationList.setItemsCanFocus(true);

        // The order matters: setupNavigation creates mAdapter, which handleGcmData reads.
        setupNavigation();
        handleGcmData();

        // Badge info is requested only while an activity of the app is in the foreground.
        if (App.isAppInForeground) {
            FcmApi.getBadgesInfo();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (null != toolbar) {

            // Tints the toolbar's image buttons. If the first child is an image button, it is
            // treated as the drawer toggle and takes the drawer icon color, or the label color
            // when that is empty. Any other image button takes the label color.
            int childCount = toolbar.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = toolbar.getChildAt(i);
                if (view instanceof ImageButton) {
                    if (i == 0) {
                        String drawerIconColorString = mConfig.getDrawerIconColor();
                        String drawerTextColorString = mConfig.getLabelColor();
                        ((ImageButton) view).setColorFilter(Utils.parseColor(TextUtils.isEmpty(drawerIconColorString) ? drawerTextColorString : drawerIconColorString));
                    } else {
                        String menuLabelColorString = mConfig.getLabelColor();
                        ((ImageButton) view).setColorFilter(Utils.parseColor(menuLabelColorString));
                    }
                }

            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current item selection
        outState.putInt(NAV_ITEM_POSITION, mNavigationList.getCheckedItemPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads module and guid from a push launch intent, then removes them so a re-created activity
     * does not act on them again. When both are present, each drawer row with that module id gets
     * a simulated click carrying the guid as view tags; the click listener turns this into
     * navigate(item, guid).
     */
    private void handleGcmData() {

        String moduleId = getIntent().getStringExtra("module");
        String guid = getIntent().getStringExtra("guid");
        getIntent().removeExtra("module");
        getIntent().removeExtra("guid");

        if (!TextUtils.isEmpty(moduleId) && !TextUtils.isEmpty(guid) && null != mAdapter.getItems()) {
            for (int i = 0; i < mAdapter.getItems().size(); i++) {
                if (mAdapter.getItem(i).getId().equalsIgnoreCase(moduleId)) {
                    // The adapter is asked for a view with no convertView and no parent; the tags
                    // are set only on that view, which is handed to performItemClick.
                    View view = mNavigationList.getAdapter().getView(i, null, null);
                    view.setTag(R.integer.tag_guid, guid);
                    view.setTag(R.integer.tag_module_id, moduleId);
                    mNavigationList.performItemClick(view, i, mNavigationList.getItemIdAtPosition(i));
                }
            }
        }

    }

    /**
     * Checks the first row whose module id matches, ignoring case. If no row matches, or the
     * adapter has no items, every check is cleared.
     */
    private void setItemChecked(String moduleId) {
        if (null != mAdapter.getItems()) {
            for (int i = 0; i < mAdapter.getItems().size(); i++) {
                if (mAdapter.getItem(i).getId().equalsIgnoreCase(moduleId)) {
                    mNavigationList.setItemChecked(i, true);
                    return;
                }
            }
        }
        mNavigationList.clearChoices();
    }

    /**
     * Sets up the navigation list from the config and shows the module at the saved position using
     * {@link #navigate(ConfigItem, String)}
     */
    private void setupNavigation() {
        mAdapter = new NavigationListAdapter(this, mConfig, mConfig.getModules());
        mNavigationList.setAdapter(mAdapter);

        mNavigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d(TAG, "onItemClick() called with: " + "parent = [" + adapterView + "], view = [" + view + "], position = [" + position + "], id = [" + id + "]");
                ConfigItem item = mAdapter.getItem(position);
                // There are three cases. Both tags as strings navigate with the guid. A module tag
                // without a guid navigates with none. A view with no tags counts as a tap by the
                // user.
                if (view.getTag(R.integer.tag_guid) != null && view.getTag(R.integer.tag_module_id) != null) {
                    if (view.getTag(R.integer.tag_guid) instanceof String && view.getTag(R.integer.tag_module_id) instanceof String) {
                        Log.d(TAG, " tag module " + view.getTag(R.integer.tag_module_id));
                        Log.d(TAG, " tag guid " + view.getTag(R.integer.tag_guid));
                        navigate(item, (String) view.getTag(R.integer.tag_guid));
                    }
                } else if (view.getTag(R.integer.tag_module_id) != null && view.getTag(R.integer.tag_guid) == null) {
                    if (view.getTag(R.integer.tag_module_id) instanceof String) {
                        navigate(item, null);
                    }
                } else {
                    Log.d(TAG, "user initiated navigation");
                    navigate(item, null);
                }
            }
        });

        mNavigationList.setItemChecked(mNavItemPosition, true);

        // this loads the default fragment on first screen.
        navigate(mAdapter.getItem(mNavItemPosition), null);

        // The drawer opens at start only when the config allows auto-open and the launcher asked
        // for it through getLaunchIntent.
        if (null != mConfig && mConfig.isMenuAutoOpen()
                && getIntent().getBooleanExtra("extra_should_open_menu", false)) {
            mDrawerLayout.openDrawer(mNavigationView);
            mNavigationView.bringToFront();
            mDrawerLayout.requestLayout();
        }
    }

    /**
     * Navigates to the module of the config whose id matches <code>moduleId</code>.
     *
     * @param moduleId     id of the module to show
     * @param id a unique id embedded in URL for each result item.
     */
    @Override
    public void navigate(String moduleId, String id) {
        // Does nothing for an empty id or an unknown module; the first module that matches,
        // ignoring case, wins.
        if (!TextUtils.isEmpty(moduleId) && mConfig != null && mConfig.getModules() != null) {
            for (ConfigItem next : mConfig.getModules()) {
                if (next.getId().equalsIgnoreCase(moduleId)) {
                    // we found the appropriate module so update the content
                    navigate(next, id);
                    return;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the result on to each fragment the manager holds, skipping null entries in that
        // list.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    public void navigate(final ConfigItem item, @Nullable String id) {
        Log.d(TAG, "navigate() called with: " + "moduleId = [" + item.getId() + "], guid = [" + id + "]");
        // The badge key is the upper-cased module id, the same form onUpdated uses to look up
        // badge counts.
        FcmApi.resetCategoryBadge(item.getId().toUpperCase(), 0);
        Fragment fragment;
        // Types are compared ignoring case; any type not listed falls back to TestFragment.
        if (item.getType().equalsIgnoreCase("blog")) {
            fragment = BlogFragment.newInstance(mConfig, item, id);
        } else if (item.getType().equalsIgnoreCase("gallery")) {
            fragment = GalleryFragment.newInstance(mConfig, item, id);
        } else if ("static".equalsIgnoreCase(item.getType())) {
            // The feed path is added to the config domain without re-encoding; for example, domain
            // D with feed about/team gives D/about/team.
            Uri uri = Uri.parse(mConfig.getDomain())
                    .buildUpon()
                    .appendEncodedPath(item.getFeed())
                    .build();
            WebBundle.Builder builder = Utils.getDefaultWebBundleBuilder(mConfig);
            builder.buildUpon()
                    .setTitle(item.getTitle())
                    .setDomain(mConfig.getDomain())
                    .setUri(uri.toString())
                    .build();
            fragment = WebFragment.newInstance(builder.build(), mConfig);
        } else if ("settings".equalsIgnoreCase(item.getType())) {
            fragment = SettingsFragment.newInstance(mConfig);
        } else if (item.getType().equalsIgnoreCase("contact")) {
            fragment = ContactFragment.newInstance(mConfig, item);
        } else if ("calendar".equalsIgnoreCase(item.getType())) {
            fragment = CalendarFragment.newInstance(mConfig, item, id);
        } else {
            fragment = new TestFragment();
        }

        // Settings shows its title on a plain colored bar; every other module shows the header.
        if ("settings".equalsIgnoreCase(item.getType()))
            showTitleOnToolbar(item);
        else
            showHeaderOnToolbar();

        setItemChecked(item.getId());
        closeDrawer();
        showFragment(fragment);
        if (fragment instanceof WebFragment) {
            // The page's web client exists once the fragment is created; this activity then opens
            // its /inapp/ links.
            getSupportFragmentManager().executePendingTransactions();
            ((WebFragment) fragment).setNavigationController(this);
        }

        // Reports the screen under the module id.
        Utils.trackScreen(this, item.getId());
    }

    /**
     * Closes the {@link android.support.v4.widget.DrawerLayout}.
     */
    private void closeDrawer() {
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Replaces the content view with the provided <code>fragment</code>.
     *
     * @param fragment Fragment to be displayed.
     */
    private void showFragment(Fragment fragment) {
        // A null fragment leaves the content as it is; navigate always passes a fragment, since
        // every branch assigns one.
        if (fragment == null) {
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // open transition
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // replace removes whatever fragment was in the content container before.
        fragmentTransaction.replace(R.id.content, fragment);
        // commit runs later, not at once, which is why navigate flushes pending transactions
        // before it uses a WebFragment.
        fragmentTransaction.commit();
    }

    public void showHeaderOnToolbar() {
        // Uses the nine-patch header image when Display provides one, and the config's nav bar
        // color otherwise; the title is emptied in both cases.
        NinePatchDrawable toolbarBackground = Display.getToolbarBackground(this);

        if (toolbarBackground != null) {
            toolbar.setBackground(toolbarBackground);
        } else {
            toolbar.setBackgroundColor(Utils.parseColor(mConfig.getNavBarColor()));
        }
        toolbar.setTitle("");

    }

    /**
     * A null item leaves the toolbar unchanged.
     */
    public void showTitleOnToolbar(ConfigItem item) {
        if (item != null) {
            toolbar.setTitle(item.getTitle());
            toolbar.setBackgroundColor(Utils.parseColor(mConfig.getNavBarColor()));
            toolbar.setTitleTextColor(Utils.parseColor(mConfig.getLabelColor()));
        }
    }

    /**
     * On a successful registration, stores the token and, if should_register_push_token is true,
     * sends it with the device id to the server. A failed result is ignored.
     */
    public void onEvent(FcmRegistrationResult result) {
        if (result.isSuccessful()) {
            String fcmToken = result.getResult();
            Prefs.setPushToken(fcmToken);
            String deviceId = Utils.getAndroidDeviceId(this);
            if (getResources().getBoolean(R.bool.should_register_push_token)) {
                AploadProvider.getInstance(this).registerToken(mConfig, fcmToken, deviceId, this);
            }
        }
    }

    @Override
    public void onRegisterTokenResult(String response) {
    }

    @Override
    public void onRegisterTokenFailure(Exception e) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listens for badge changes while the activity is visible, paired with removeListener in
        // onStop. It refreshes right away so counts that changed while stopped are shown.
        Badger.getInstance(MainActivity.this).addListener(this);
        onUpdated();

    }

    @Override
    public void onUpdated() {
        Log.i("GCM", "BADGE UI UPDATED");
        Badger badger = Badger.getInstance(this);
        // For example, a total of 7 with a login-only module NEWS at 3 shows 4 while logged out. A
        // module missing from the map gives the string "null", parseInt throws, and that module
        // counts as 0.
        int totalBadge = badger.getBadge();
        Map<String, Integer> badgeMap = badger.getBadges();
        if (!Prefs.isAuthorized()) {
            for (ConfigItem module : mConfig.getModules()) {
                if ("true".equalsIgnoreCase(module.getLoginrequired())) {
                    int badge = 0;
                    try {
                        badge = Integer.parseInt(String.valueOf(badgeMap.get(module.getId().toUpperCase())));
                    } catch (Exception e) {}
                    totalBadge -= badge;
                }
            }
        }
        // The adapter gets the full map; only the toolbar total leaves out login-only modules.
        mAdapter.badgesUpdated(badgeMap);

        toolbarBadge.setText(String.valueOf(totalBadge));
        if (totalBadge > 0) {
            toolbarBadge.setVisibility(View.VISIBLE);
        } else {
            toolbarBadge.setVisibility(View.GONE);
        }

        // Without a configured badge color, the badge keeps the background from the layout.
        if (!TextUtils.isEmpty(mConfig.getMenuPushBadgeColor())) {
            final Drawable background = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.bg_circle_white));
            DrawableCompat.setTint(background, Utils.parseColor(mConfig.getMenuPushBadgeColor()));
            toolbarBadge.setBackground(background);
        }

    }

    @Override
    protected void onStop() {
        Badger.getInstance(MainActivity.this).removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Sets the badge count back to 0 when the activity is destroyed.
        FcmApi.resetBadge(0);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Uses the new intent's extras directly, because getIntent still returns the intent the
        // activity was started with.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            navigate(bundle.getString("extra_module_id"), bundle.getString("extra_guid"));
            bundle.clear();
        }
    }

    /**
     * Normal start: passes the config and whether the drawer should open automatically.
     */
    public static Intent getLaunchIntent(@NonNull Context context, @NonNull Config config, boolean shouldOpenMenu) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("extra_config", config);
        intent.putExtra("extra_should_open_menu", shouldOpenMenu);
        return intent;
    }

    /**
     * Push start: passes the module id and guid under the keys that handleGcmData reads in
     * onCreate, with flags that clear the activities above and the existing task.
     */
    public static Intent getLaunchIntent(@NonNull Context context, @NonNull Config config, @NonNull String moduleId, @NonNull String guid) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("guid", guid);
        intent.putExtra("extra_config", config);
        intent.putExtra("module", moduleId);
        return intent;
    }
}
