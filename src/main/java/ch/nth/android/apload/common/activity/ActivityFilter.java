package ch.nth.android.apload.common.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import ch.nth.android.apload.common.R;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.config.FilterItem;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.Extras;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.widgets.typeface.TypefaceButton;
import ch.nth.android.widgets.typeface.TypefaceRadioButton;
import ch.nth.android.widgets.typeface.TypefaceTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements a filter activity
 */
public class ActivityFilter extends AploadBaseActivity implements View.OnClickListener
{
    private static final String TAG = "ActivityFilter";
    private LinearLayout mFilterContainer;
    private TypefaceButton mApplyFilters;
    private TypefaceTextView mCloseFilters;
    private TypefaceTextView mResetFilters;
    private List<RadioGroup> mRadioGroups = new ArrayList<>();
    private Config mConfig;
    private ConfigItem mConfigItem;
    private Toolbar mToolbar;
    private Translation mTranslations;
    private List<FilterItem> mFilterItems;
    private HashMap<String, String> mSelectedFilters;

    /**
     * Search the option in the item options and change the option
     * @param selectedFilter the saved FilterItem
     * @param id the hash code of the selected option text
     */
    private void setOptionWithSelectedId(FilterItem selectedFilter, int id)
    {
        // search for the position of the selected/checked option
        for(final String option : selectedFilter.getOptions())
        {
            // Radio button ids are the option text's hashCode (set in onCreate), so matching is by
            // hash. If two options share a hash, the first one wins.
            if(option.hashCode() == id)
            {
                // store the actual selected filter
                selectedFilter.setOptions(new ArrayList<String>() {{ add(option); }});
                // The options are now replaced by the single chosen one. This changes the copy
                // made in onCreate, not the config's default items.
                break;
            }
        }
    }

    /**
     * Get the tint states for the radio buttons
     * @return the color states, or null if there is no config
     */
    public ColorStateList getRadioColorStates()
    {
        // Returns null without a config, and callers then skip tinting.
        if (mConfig != null)
        {
            // Unchecked buttons are gray and checked ones take the config icon color. The
            // unchecked state is given as a negated attribute.
            return new ColorStateList
                    (
                            new int [] []{
                                    new int[]{ -android.R.attr.state_checked },
                                    new int[]{ android.R.attr.state_checked }
                            },
                            new int[]{
                                    Color.GRAY,
                                    Utils.parseColor(mConfig.getIconColor())
                            }
                    );
        }

        return null;
    }

    @Override
    public void onClick(View view)
    {
        if(view == mApplyFilters)
        {
            // 1.) find the result of all groups
            List<FilterItem> selectedFilters = new ArrayList<>();
            for(final RadioGroup group : mRadioGroups)
            {
                // check for selection only
                if(group.getCheckedRadioButtonId() != -1)
                {
                    // get the filter item to show in the radio group
                    final FilterItem selectedFilter = (FilterItem) group.getTag();

                    // store the actual selected option
                    setOptionWithSelectedId(selectedFilter, group.getCheckedRadioButtonId());

                    // add filter to the list
                    selectedFilters.add(selectedFilter);
                }
            }

            // 2.) add the selected filter
            if(selectedFilters.size() > 0)
            {
                HashMap<String, String> filterMap = new HashMap<>();
                for(final FilterItem filterItem:selectedFilters)
                {
                    // get(0) is the single option left by setOptionWithSelectedId. If two filters
                    // share a key, the later one overwrites the earlier.
                    filterMap.put(filterItem.key, filterItem.option.get(0));
                }
                // The Prefs key is type plus title, the same key read in onCreate. For example,
                // type "blog" and title "News" give "blogNews".
                Prefs.setFilterDict(filterMap, mConfigItem.type + mConfigItem.title);
            } else {
                // An empty map is stored rather than nothing, so reset followed by apply clears
                // the previous session's selection.
                Prefs.setFilterDict(new HashMap<String, String>(), mConfigItem.type + mConfigItem.title);
            }

            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            // The caller gets the config item back. The selection itself travels through Prefs,
            // not the intent.
            bundle.putSerializable(Extras.EXTRA_CONFIG_ITEM, mConfigItem);
            resultIntent.putExtras(bundle);

            setResult(RESULT_OK, resultIntent);
            finish();

        } else if(view == mCloseFilters){
            // Cancel leaves Prefs unchanged and sets no result, so the caller sees
            // RESULT_CANCELED.
            finish();
        } else if(view == mResetFilters){
            // remove all selected radio items
            for(final RadioGroup group : mRadioGroups)
            {
                // This only clears the UI. Nothing is saved until apply.
                group.clearCheck();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        // translation
        mTranslations = getProvider().getTranslations();

        // views
        mFilterContainer = (LinearLayout)findViewById(R.id.filter_container);
        mApplyFilters = (TypefaceButton)findViewById(R.id.button_apply_filter);
        mResetFilters = (TypefaceTextView)findViewById(R.id.filter_reset);
        mCloseFilters = (TypefaceTextView)findViewById(R.id.filter_back);

        // translate the ui elements
        mApplyFilters.setText(mTranslations.get("filter.applyFilter"));
        mResetFilters.setText(mTranslations.get("filter.reset"));
        mCloseFilters.setText(mTranslations.get("filter.cancel"));

        Bundle bundle = getIntent().getExtras();
        // Without extras there is no config item to filter, so the activity closes early.
        if (bundle == null)
        {
            Log.e(TAG, "Bundle extras is null");
            finish();
            return;
        }

        // The config is read from the intent and the config item from the bundle. Both come from
        // the same extras.
        mConfig = (Config) getIntent().getSerializableExtra(Extras.EXTRA_CONFIG);
        mConfigItem = (ConfigItem) bundle.getSerializable(Extras.EXTRA_CONFIG_ITEM);

        // Set up the toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        if (mConfig != null)
        {
            mToolbar.setBackgroundColor(Utils.parseColor(mConfig.getNavBarColor()));

            // This is only supported on Lollipop and up
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getWindow() != null)
            {
                Window window = getWindow();

                window.setStatusBarColor(Utils.parseColor(mConfig.getNavBarColor()));

                // Light status bar is only supported on Marshmallow and up
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (mConfig.isStatusBarThemeLight())
                    {
                        // Light status bar
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                    else
                    {
                        // Zero resets all system UI flags, which also drops a light status bar set
                        // earlier.
                        window.getDecorView().setSystemUiVisibility(0);
                    }
                }
            }
        }

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
        {
            // The title is hidden because the toolbar shows the header drawable instead (see
            // showHeaderOnToolbar).
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        showHeaderOnToolbar();

        mApplyFilters.setOnClickListener(this);
        mCloseFilters.setOnClickListener(this);
        mResetFilters.setOnClickListener(this);

        // set tint colors dynamically
        if (mConfig != null)
        {
            mApplyFilters.setBackgroundColor(Utils.parseColor(mConfig.getIconColor()));
        }
        mApplyFilters.setTextColor(Utils.parseColor("#ffffff"));

        // copy the original items to avoid different selections
        mFilterItems = new ArrayList<>();
        // setOptionWithSelectedId later narrows the options of these copies, so the config's
        // default items keep their full option lists.
        for(final FilterItem item : mConfigItem.getDefaultFilterItems())
            mFilterItems.add(new FilterItem(item.name, item.type, item.key, item.showFilter, item.option));

        // get selected filter from last session
        mSelectedFilters = Prefs.getFilterDict(mConfigItem.type + mConfigItem.title);

        // add configuration data dynamically to the layout
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        LinearLayout.LayoutParams radioGroupParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // add all filter items
        for(final FilterItem item:mFilterItems)
        {
            // filter item layout
            LinearLayout filterLayout = (LinearLayout)layoutInflater.inflate(R.layout.item_filter, mFilterContainer, false);

            // name of the filter
            TypefaceTextView filterName = (TypefaceTextView)filterLayout.findViewById(R.id.item_filter_name);
            filterName.setText(item.getName());

            // radio group
            RadioGroup radioGroup = (RadioGroup)filterLayout.findViewById(R.id.item_filter_radio_group);
            // onClick reads this tag back to know which filter the group belongs to.
            radioGroup.setTag(item); // link the radio group to the filter
            radioGroup.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            radioGroup.setDividerDrawable(getResources().getDrawable(R.drawable.line_divider));
            for(final String filterOption:item.getOptions())
            {
                TypefaceRadioButton radioButton = (TypefaceRadioButton) layoutInflater.inflate(R.layout.item_option, radioGroup, false);
                radioButton.setTag(filterOption);
                radioButton.setText(filterOption);
                // The id equals the option text's hash. For example, "A".hashCode() is 65.
                // setOptionWithSelectedId hashes again to map the id back, so two options in one
                // group with equal hashes share an id.
                radioButton.setId(filterOption.hashCode()); // filter will get their id by option text

                // tint the radio button
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getRadioColorStates() != null)
                    radioButton.setButtonTintList(getRadioColorStates());

                // check if the filter was set in the last session
                if(mSelectedFilters != null)
                {
                    // A saved option is restored only if its text still appears among the current
                    // options. Checking it before addView works because RadioGroup adopts a
                    // checked button when it is added.
                    if(mSelectedFilters.containsKey(item.key) && filterOption.equals(mSelectedFilters.get(item.key)))
                    {
                        radioButton.setChecked(true);
                    }
                }

                radioGroup.addView(radioButton);
            }
            // This list keeps the same order as mFilterItems and is walked by apply and reset.
            mRadioGroups.add(radioGroup); // get all the radio groups for evaluation

            // add everything in the filter container
            mFilterContainer.addView(filterLayout, radioGroupParams);
        }
    }

    /**
     * Show the header on the main toolbar
     */
    public void showHeaderOnToolbar()
    {
        // The header drawable takes priority. The nav bar color is the fallback, and it reads
        // mConfig; without either the toolbar keeps its own background.
        NinePatchDrawable drawable = Display.getToolbarBackground(this);

        if (drawable != null)
        {
            mToolbar.setBackground(drawable);
        }
        else if (mConfig != null)
        {
            mToolbar.setBackgroundColor(Utils.parseColor(mConfig.getNavBarColor()));
        }

        mToolbar.setTitle("");
    }


}
