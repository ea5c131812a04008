/*
 * Builds the rows of a navigation list from config items, with a badge count and a tinted icon on
 * each row. The constructor filters the items: it drops login-only items when the user is not
 * authorized, then login entries, then items whose tab is not "True". It then appends a settings
 * entry. getView inflates or reuses a row and fills in its title, badge and icon. Badge counts
 * come from the map last passed to badgesUpdated, which is the only state that changes after
 * construction and triggers a redraw.
 */
package ch.nth.android.apload.main.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import ch.nth.android.apload.R;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.main.AploadProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NavigationListAdapter extends BaseAdapter {

    private static final String TAG = "NavigationListAdapter";
    private final Config mConfig;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private List<ConfigItem> mItems;
    private Map<String, Integer> mBadgeMap;


    private final int iconWidth;
    private final int iconHeight;
    private final int mTintColor;
    private final int mDefaultColor;

    /**
     * The filters run in a fixed order, and each one returns a new ArrayList. mItems is therefore
     * a list this adapter created, so the settings item can be appended to it without touching the
     * caller's list.
     */
    public NavigationListAdapter(@NonNull Context context, @NonNull Config config, @NonNull List<ConfigItem> items) {
        mContext = context;
        mConfig = config;
        mLayoutInflater = LayoutInflater.from(context);

        // removePrivateItems keeps only items whose loginrequired is exactly "False", so a null or
        // any other value hides the item from unauthorized users.
        if (!Prefs.isAuthorized()) {
            items = removePrivateItems(items);
        }

        items = removeLoginItem(items);
        mItems = removeHiddenItems(items);

        // The settings entry skips every filter and always ends up as the last row.
        mItems.add(new ConfigItem("settings", "settings", AploadProvider.getInstance(context).getTranslations().get("settings.title"), "icon_settings.png"));


        // Fixed icon box of 38 by 24 dp, converted to pixels once; getView scales every icon
        // bitmap to exactly this size.
        iconWidth = (int) Utils.dpToPx(context, 38);
        iconHeight = (int) Utils.dpToPx(context, 24);

        // The tint applies only to checked rows; unchecked rows fall back to mDefaultColor (gray).
        mTintColor = createTintColor(mConfig.getIconColor());
        mDefaultColor = Color.GRAY;

    }

    /**
     * Returns the parsed config color, or Color.TRANSPARENT when Utils.parseColor throws
     * IllegalArgumentException, which leaves checked icons invisible rather than crashing.
     */
    private int createTintColor(String iconColor) {
        int color;
        try {
            color = Utils.parseColor(iconColor);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "No color in config : ", e);
            color = Color.TRANSPARENT;
        }
        return color;
    }

    /**
     * Builds a row background that shows the recolored shape when the row is pressed, focused,
     * checked or selected, and shows transparent otherwise. A StateListDrawable uses the first
     * state set that matches, so the empty set must stay last as the fallback.
     */
    private StateListDrawable generateStates(int color) {
        final LayerDrawable background = (LayerDrawable) ContextCompat.getDrawable(mContext, R.drawable.bg_menu_item_selected);
        GradientDrawable selected = (GradientDrawable) background.findDrawableByLayerId(R.id.bg_shape_full);
        // mutate() gives this drawable its own state, so setColor does not recolor other drawables
        // loaded from the same resource.
        selected.mutate();
        selected.setColor(color);
        background.setDrawableByLayerId(R.id.bg_shape_full, selected);
        final StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, background);
        states.addState(new int[]{android.R.attr.state_focused}, background);
        states.addState(new int[]{android.R.attr.state_checked}, background);
        states.addState(new int[]{android.R.attr.state_selected}, background);
        states.addState(new int[]{}, new ColorDrawable(ContextCompat.getColor(mContext, android.R.color.transparent)));
        return states;
    }

    private Drawable getDrawable(String drawableName) {
        final int drawableId = mContext.getResources().getIdentifier(drawableName, "drawable", mContext.getPackageName());
        return ContextCompat.getDrawable(mContext, drawableId);
    }

    /**
     * Returns false for null or empty input, and also if any character fails
     * Character.isLowerCase. Digits and underscores therefore count as not lowercase: "news" gives
     * true, "news_1" gives false.
     */
    public static boolean isAllLowerCase(CharSequence cs) {
        if (cs == null || TextUtils.isEmpty(cs)) {
            return false;
        }
        int sz = cs.length();
        for (int i = 0; i < sz; i++) {
            if (Character.isLowerCase(cs.charAt(i)) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror of isAllLowerCase: "NEWS" gives true, while "NEWS2" and "" give false.
     */
    public static boolean isAllUpperCase(CharSequence cs) {
        if (cs == null || TextUtils.isEmpty(cs)) {
            return false;
        }
        int sz = cs.length();
        for (int i = 0; i < sz; i++) {
            if (Character.isUpperCase(cs.charAt(i)) == false) {
                return false;
            }
        }
        return true;
    }

    private List<ConfigItem> removeHiddenItems(List<ConfigItem> items) {
        List<ConfigItem> shownItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The match is case-sensitive and exact, so "true" or a null tab hides the item.
            if (TextUtils.equals(items.get(i).getTab(), "True")) {
                shownItems.add(items.get(i));
            }
        }
        return shownItems;
    }

    private List<ConfigItem> removeLoginItem(List<ConfigItem> items) {
        List<ConfigItem> noLoginItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Only a type of exactly "login" is dropped; items with a null type are kept.
            if (!TextUtils.equals(items.get(i).type, "login")) {
                noLoginItems.add(items.get(i));
            }
        }
        return noLoginItems;
    }

    private List<ConfigItem> removePrivateItems(List<ConfigItem> items) {
        List<ConfigItem> publicItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).loginrequired, "False")) {
                publicItems.add(items.get(i));
            }
        }
        return publicItems;
    }


    /**
     * Keeps a reference to the given map and redraws every row. Until the first call, mBadgeMap is
     * null and all badges stay hidden.
     */
    public void badgesUpdated(Map<String, Integer> badges) {
        mBadgeMap = badges;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ConfigItem getItem(int index) {
        return mItems.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The id string's hashCode serves as the row id. hasStableIds relies on each item id being
        // stable, and two ids with the same hash would share a row id.
        return getItem(position).id.hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public List<ConfigItem> getItems() {
        return mItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new background is built on every call but applied only when a row is inflated.
        // Recycled rows keep the background they were created with.
        final StateListDrawable states = generateStates(Utils.parseColor(mConfig.getIconColor()));
        MenuViewHolder holder;
        View view;
        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_menu, parent, false);
            holder = new MenuViewHolder();

            holder.title = (CheckedTextView) view.findViewById(R.id.TextView_list_item_title);

            holder.badge = (TextView) view.findViewById(R.id.TextView_list_item_badge);

            // The badge text color is set only at inflation; an empty config value keeps the
            // layout's own color.
            if (!TextUtils.isEmpty(mConfig.getMenuPushNumberColor())) {
                holder.badge.setTextColor(Utils.parseColor(mConfig.getMenuPushNumberColor()));
            }

            holder.title.setBackground(states);
            view.setTag(holder);
        } else {
            view = convertView;
        }

        // The holder is read back from the tag for both new and recycled rows, so everything below
        // must reset every field a previous item may have set.
        holder = (MenuViewHolder) view.getTag();
        final ConfigItem item = getItem(position);
        holder.title.setText(item.title);


        if (mBadgeMap == null) {
            holder.badge.setVisibility(View.GONE);
            Log.d("MainActivity", "getView: badgemap is null");

        } else {

            String id = item.getId();
            Integer badgeCount = 0;
            // Keys match the id ignoring case, then the lookup uses the id recased to the key's
            // style. For example, with id "News" and key "NEWS" it looks up "NEWS". Any other key
            // (mixed case, digits, underscores) gives its own count. If several keys match, the
            // last one iterated wins.
            for (Map.Entry<String, Integer> entry : mBadgeMap.entrySet()) {
                String key = entry.getKey();
                if (key.equalsIgnoreCase(id)) {
                    if (isAllUpperCase(key)) {
                        badgeCount = mBadgeMap.get(item.getId().toUpperCase());
                    } else if (isAllLowerCase(key)) {
                        badgeCount = mBadgeMap.get(item.getId().toLowerCase());
                    } else {
                        badgeCount = entry.getValue();
                    }
                }
            }
            // Map.get returns null when the recased id is absent or maps to null; such a count is
            // treated as 0.
            if (badgeCount == null) {
                badgeCount = 0;
            }
            holder.badge.setText((String.valueOf(badgeCount)));
            Log.d("MainActivity", "getView: badges found " + badgeCount);

            // The count text is always set, but the badge is shown only for counts above zero. For
            // example, 3 shows "3", while 0 or -1 hides it.
            if (badgeCount > 0) {
                Log.d("MainActivity", "getView: badges found " + badgeCount);
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setVisibility(View.GONE);
            }
        }


        final String iconName = item.icon;
        final Drawable icon = Display.getDrawerIcon(mContext, iconName);

        if (!TextUtils.isEmpty(iconName) && icon != null) {
            // The cast requires Display.getDrawerIcon to return a bitmap-backed drawable for this
            // icon name.
            final Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            // Scaling to the fixed 38 by 24 dp box ignores the source aspect ratio; the true
            // argument turns on bilinear filtering.
            Drawable menuIcon = new BitmapDrawable(mContext.getResources(), Bitmap.createScaledBitmap(bitmap, iconWidth, iconHeight, true));

            // DrawableCompat.wrap makes setTintList take effect on older platform versions too.
            menuIcon = DrawableCompat.wrap(menuIcon);
            // Checked rows get the config tint and all other states get gray. The empty state set
            // comes last so that it only catches rows that are not checked.
            DrawableCompat.setTintList(menuIcon, new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    },
                    new int[]{
                            mTintColor,
                            mDefaultColor
                    }
            ));
            holder.title.setCompoundDrawablesWithIntrinsicBounds(menuIcon, null, null, null);
        } else {
            // a recycled row drops the icon of the item it showed before
            holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        return view;
    }


    /**
     * Caches the two views looked up at inflation; it is stored as the row's tag.
     */
    static class MenuViewHolder {
        private CheckedTextView title;
        private TextView badge;
    }

}
