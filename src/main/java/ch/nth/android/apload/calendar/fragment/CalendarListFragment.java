/*
 * Loads the calendar events of one config item, filters them and shows them in a swipe-to-refresh
 * list. From the list an event can be opened or added to the device calendar, and the filter
 * screen can be opened. Loads go through the provider's getEvents and come back to
 * onCalendarAvailable or onCalendarFailure; on success the channel's items are replaced by the
 * filterItems result, marked read on the module's first load and handed to the adapter. A tap
 * marks its event read, then opens CalendarDetailsActivity on phones or goes to the parent
 * listener on tablets. Selections asked for before events arrive are kept in flags and replayed on
 * the next load.
 */
package ch.nth.android.apload.calendar.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.PermissionChecker;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ch.nth.android.apload.calendar.OnItemClickListener;
import ch.nth.android.apload.calendar.R;
import ch.nth.android.apload.calendar.activities.CalendarDetailsActivity;
import ch.nth.android.apload.calendar.adapter.CalendarListAdapter;
import ch.nth.android.apload.common.activity.ActivityFilter;
import ch.nth.android.apload.common.data.CalendarListener;
import ch.nth.android.apload.common.data.article.Article;
import ch.nth.android.apload.common.data.calendar.EventChannel;
import ch.nth.android.apload.common.data.calendar.EventItem;
import ch.nth.android.apload.common.data.calendar.EventRss;
import ch.nth.android.apload.common.data.calendar.Property;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.android.apload.common.fragment.AboveListButtonFragment;
import ch.nth.android.apload.common.fragment.OnDialogClickListener;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.PermissionUtils;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.ReadArticlesManager;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.common.view.DividerItemDecoration;
import ch.nth.android.apload.common.view.swipe.BaseRecyclerViewListener;
import ch.nth.android.apload.common.view.swipe.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalendarListFragment extends AboveListButtonFragment implements SwipeRefreshLayout.OnRefreshListener, OnItemClickListener<EventChannel>, CalendarListener
{
    /**
     * Set in onAttach. It decides whether taps open an activity or go to onItemClickListener, and
     * whether a pending first-item selection is replayed.
     */
    private boolean isTablet;

    private static final String TAG = CalendarListFragment.class.getSimpleName();

    /* UI */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRecyclerView mSwipeRecyclerView;
    private ProgressBar mProgressBar;
    private CalendarListAdapter mAdapter;
    private ConfigItem mConfigItem;
    private Config mConfig;
    private Article mArticle;
    /**
     * Last channel delivered by the provider, with its items already replaced by the filtered list
     * so indices match the adapter; null before the first load.
     */
    private EventChannel mEventChannel;
    //Temporary values
    private boolean mSelectWithGuid;
    /**
     * mSelectWithGuid and mSelectFirstItem record selections asked for before events arrived;
     * onCalendarAvailable replays them, and each is cleared once its selection is made.
     */
    private boolean mSelectFirstItem;

    /**
     * Parent callback; only the tablet branch of onItemClick calls it, so it must be set before
     * any tap on a tablet.
     */
    private OnItemClickListener<EventChannel> onItemClickListener;

    private int mPosition = 0;
    /**
     * Adapter position of the event whose add-to-calendar waits on the permission result.
     */
    private int positionForSave = 0;

    private Translation mTranslations;

    private String mGuid;

    public static CalendarListFragment newInstance(Config config, ConfigItem configItem, String guid)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_config", config);
        bundle.putSerializable("extra_config_item", configItem);
        bundle.putString("extra_guid", guid);
        CalendarListFragment calendarListFragment = new CalendarListFragment();
        calendarListFragment.setArguments(bundle);
        return calendarListFragment;
    }

    /**
     * force is handed to the provider unchanged; the provider answers through onCalendarAvailable
     * or onCalendarFailure on this fragment.
     */
    private void onRefresh(boolean force)
    {
        getProvider().getEvents(force, this, mConfigItem);
    }

    /**
     * Requests calendar permission, first showing a dialog that explains why it is needed when a rationale should be shown
     */
    private void requestPermissions()
    {
        // Runtime permission requests exist only from API 23; below it this method does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // The platform returns true here when the user has denied the permission before
            // without choosing not to be asked again.
            if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR))
            {
                // Only the positive button leads to the system request; the negative and neutral
                // buttons (the neutral one has an empty label) do nothing here.
                showAlertDialog(getActivity(),
                                mTranslations.get("calendar.permission.request.title"),
                                mTranslations.get("calendar.permission.request.calendar.allow.permission"),
                                mTranslations.get("dialog_yes"),
                                mTranslations.get("dialog_no"),
                                "",
                                new OnDialogClickListener()
                                {
                                    @Override public void onNegativeBtnClicked()
                                    {

                                    }

                                    @Override public void onNeutralBtnClicked()
                                    {

                                    }

                                    @Override public void onPositiveBtnClicked()
                                    {
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        {
                                            // The request code must match the check in
                                            // onRequestPermissionsResult.
                                            requestPermissions(PermissionUtils.CALENDAR_PERMISSIONS, PermissionUtils.CALENDAR_PERMISSION_RESULT);
                                        }
                                    }
                                }
                );
            }
            else
            {
                //request calendar permission without explanation dialog
                requestPermissions(PermissionUtils.CALENDAR_PERMISSIONS, PermissionUtils.CALENDAR_PERMISSION_RESULT);
            }
        }
    }

    /**
     * Returns a new list of the events that pass the config item's filters; the input list is not
     * changed. Filters, filter types and first-use flags are looked up per property key, and a key
     * with no filter gives null, which never rejects. Across the property loop, an event is
     * dropped when one of its properties has a non-empty selected value and a non-empty value that
     * differs from it. For example, with city selected as Bern, an event whose city is Zurich is
     * dropped, while Bern or an empty city keeps it.
     */
    public List<EventItem> filterItems(List<EventItem> events, final ConfigItem configItem)
    {
        List<EventItem> filtered = new ArrayList<>();

        HashMap<String, String> filters = configItem.filterDict();
        HashMap<String, String> filterTypes = configItem.filterTypeDict();
        HashMap<String, String> filterIsFirstUses = configItem.filterIsFirstUseDict();
        boolean toAppend;
        for(EventItem event : events)
        {
            toAppend = true;
            for(Property property : event.getAdditional())
            {
                String selectedItem = filters.get(property.key);
                String filterType = filterTypes.get(property.key);
                boolean isFirstUse = TextUtils.equals(filterIsFirstUses.get(property.key), "true");

                // For a first-use filter of type empty, a property with no value is passed over.
                if(isFirstUse && TextUtils.equals(filterType, "empty"))
                {
                    if(property.value == null || TextUtils.equals(property.value, ""))
                    {
                        continue;
                    }
                }

                // For a combo filter, a property equal to the selection or without a value is
                // passed over.
                if((TextUtils.equals(property.value, selectedItem) || property.value == null || TextUtils.equals(property.value, "")) && TextUtils.equals(filterType, "combo"))
                {
                    continue;
                }
                if(!TextUtils.isEmpty(selectedItem) && !TextUtils.isEmpty(property.value) && !TextUtils.equals(property.value, selectedItem))
                {
                    toAppend = false;
                    break;
                }
            }
            // An event with no properties never entered the loop. It is kept when any filter type
            // is empty or combo, dropped when any other filter is set, and kept when there are no
            // filters at all.
            if(event.getAdditional().size() == 0)
            {
                if(filterTypes.containsValue("empty") || filterTypes.containsValue("combo"))
                {
                    toAppend = true;
                }
                else if(filters.size() != 0)
                {
                    toAppend = false;
                }
            }
            if(toAppend)
            {
                filtered.add(event);
            }
        }

        return filtered;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // A guid asks for a non-forced load and sets mSelectWithGuid so onCalendarAvailable opens
        // that event; without a guid the load is forced.
        if(!TextUtils.isEmpty(mGuid))
        {
            mSelectWithGuid = true;
            getProvider().getEvents(false, this, mConfigItem);
        }
        else
        {
            getProvider().getEvents(true, this, mConfigItem);
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 1234 is the request code onOptionsItemSelected uses to start the filter screen.
        if(requestCode == 1234)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // The refresh indicator stays on until onCalendarAvailable or onCalendarFailure
                // turns it off.
                mSwipeRefreshLayout.setRefreshing(true);
                Bundle bundle = data.getExtras();
                if(bundle != null)
                {
                    // The filter screen returns the edited config item; its filters take effect
                    // when filterItems runs on the reload below.
                    mConfigItem = (ConfigItem) bundle.getSerializable("extra_config_item");
                }

                onRefresh(false);
            }
        }
    }

    @Override public void onAddToCalendarItemClick(final View v, final int position)
    {
        EventItem eventItem = mAdapter.getItem(position);
        // Saved before the permission check so onRequestPermissionsResult can find the same event
        // after the system dialog.
        positionForSave = position;
        if(eventItem != null)
        {
            //Request calendar permissions from user
            if(PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions();
            }
            else
            {
                Utils.addEventToCalendar(getActivity(), eventItem);
            }
        }
    }

    @Override public void onAttach(final Context context)
    {
        super.onAttach(context);

        isTablet = Utils.isTablet(context);
    }

    @Override public void onCalendarAvailable(final EventRss calendar)
    {
        // The provider may answer after this fragment has been detached; in that case there is no
        // activity or view to update.
        if(!isAdded())
        {
            return;
        }
        // A null channel keeps the list already shown, but the indicators below are still cleared.
        if(calendar.channel != null)
        {
            mEventChannel = calendar.channel;
            if(mEventChannel.getItems() != null)
            {
                // The channel's own items are replaced by the filtered list, so the positions
                // later used by clicks and guid lookups match the adapter rows.
                mEventChannel.setItems(filterItems(mEventChannel.getItems(), mConfigItem));

                // The first time a module loads, every filtered event is marked read and the
                // module id is stored, so later loads skip this step.
                if(!Prefs.isModuleRead(mConfigItem.getId()))
                {
                    ReadArticlesManager readArticlesManager = ReadArticlesManager.getInstance(getActivity());
                    for(EventItem eventItem : mEventChannel.getItems())
                    {
                        readArticlesManager.appendReadArticle(new Article(mConfigItem.getId(), String.valueOf(eventItem.getGuid())));
                    }
                    // The id is added to a new set built from the stored one, and the whole set is
                    // then written back.
                    Set<String> readModules = new HashSet<>(Prefs.getReadModules());
                    readModules.add(mConfigItem.getId());
                    Prefs.setReadModules(readModules);
                }

                mAdapter.setData(mEventChannel);
            }
        }
        mSwipeRefreshLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);

        // A pending first-item selection is replayed only on tablets; a pending guid selection is
        // replayed on both kinds of device.
        if(isTablet)
        {
            if(mSelectFirstItem)
            {
                selectFirstItem();
            }
        }

        if(mSelectWithGuid)
        {
            selectItemWithGuid(mGuid);
        }
    }

    /**
     * The current list is kept on failure; only the loading indicators are cleared.
     */
    @Override public void onCalendarFailure(final Exception e)
    {
        mProgressBar.setVisibility(View.GONE);
        if(mSwipeRefreshLayout.isRefreshing())
        {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //For phones set portrait mode.
        if(!Utils.isTablet(getActivity()))
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle args = getArguments();
        if(args != null)
        {
            mConfig = (Config) args.getSerializable("extra_config");
            mConfigItem = (ConfigItem) args.getSerializable("extra_config_item");
            mGuid = args.getString("extra_guid");
        }
        // Translations are fetched once here; the permission dialog and the menu title read them
        // later.
        mTranslations = getProvider().getTranslations();
        mAdapter = new CalendarListAdapter(getActivity(), mConfig, mConfigItem);
        Utils.trackEvent(getActivity(), mConfigItem.getTitle(), "list", null);
        setHasOptionsMenu(true);
    }

    @Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_filter, menu);
        menu.findItem(R.id.menu_filter).setTitle(mTranslations.get("filter.menu"));
        // With an activity, tablets use the drawer icon colour when one is set, and otherwise the
        // label colour, which phones always use; without an activity the tint is 0.
        int color = getActivity() != null
                    ? Utils.parseColor(Utils.isTablet(getActivity()) && !TextUtils.isEmpty(mConfig.getDrawerIconColor())
                                       ? mConfig.getDrawerIconColor() : mConfig.getLabelColor())
                    : 0;
        Display.tintMenuItems(menu.findItem(R.id.menu_filter).getIcon(), color);
        // The filter entry is shown only when the config item has default filter items.
        if(mConfigItem.getDefaultFilterItems().size() == 0)
        {
            menu.findItem(R.id.menu_filter).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.menu_filter).setVisible(true);
        }
    }

    @Nullable @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_calendar_list, container, false);

        mSwipeRecyclerView = (SwipeRecyclerView) view.findViewById(R.id.calendar_list_recycler);
        mProgressBar = (ProgressBar) view.findViewById(R.id.calendar_list_progress);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.calendar_list_refresh);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        mSwipeRecyclerView.setHasFixedSize(false);
        mSwipeRecyclerView.setLayoutManager(layoutManager);
        mSwipeRecyclerView.setAdapter(mAdapter);
        mSwipeRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        mAdapter.setOnItemClickListener(this);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        //Init "Above List Button"
        final View aboveListHolder = view.findViewById(R.id.above_list_layout);
        // The button is added only when the layout has a holder and the config item gives the
        // button a label.
        if(aboveListHolder != null && mConfigItem != null && mConfigItem.getButton() != null && mConfigItem.getButton().getLabel() != null && mConfig != null)
        {
            addAboveListButton(aboveListHolder, mConfigItem, mConfig);
        }

        RecyclerView.ItemAnimator itemAnimator = mSwipeRecyclerView.getItemAnimator();
        // Turning off change animations lets notifyItemChanged in onItemClick redraw a row as read
        // in place, without a cross-fade.
        if(itemAnimator instanceof SimpleItemAnimator)
        {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // Only a tap on a row's front view does anything: it closes any swiped-open rows and
        // handles the tap like an adapter click. All other swipe callbacks are left empty.
        mSwipeRecyclerView.setRecyclerViewListener(new BaseRecyclerViewListener()
        {
            @Override
            public void onClickFrontView(int position)
            {
                mSwipeRecyclerView.closeOpenedItems();
                View v = mSwipeRecyclerView.getChildAt(position);
                CalendarListFragment.this.onItemClick(v, position, mEventChannel);
            }

            @Override public void onClickBackView(int position)
            {

            }

            @Override public void onDismiss(int[] reverseSortedPositions)
            {

            }

            @Override public void onListChanged()
            {

            }

            @Override public void onMove(int position, float x)
            {

            }

            @Override public void onStartOpen(int position, int action, boolean right)
            {

            }

            @Override public void onStartClose(int position, boolean right)
            {

            }

            @Override public void onClosed(int position, boolean fromMove)
            {

            }

            @Override public void onOpened(int position, boolean fromMove)
            {

            }
        });

        return view;
    }

    @Override public boolean onItemClick(View v, int position, EventChannel data)
    {
        EventItem eventItem = mAdapter.getItem(position);
        // No event at position (e.g. the filtered list is empty): nothing to open or select.
        if(eventItem == null)
        {
            return false;
        }
        Log.d(TAG, "onItemClick() called with: " + "position = [" + position + "], data = [" + eventItem.getGuid() + "]");
        // An event is keyed as read by module id and its guid as a string, the same key
        // onCalendarAvailable uses when marking a whole module.
        mArticle = new Article(mConfigItem.getId(), String.valueOf(eventItem.getGuid()));
        //Set article to read
        ReadArticlesManager readArticlesManager = ReadArticlesManager.getInstance(getActivity());
        if(!readArticlesManager.isArticleRead(mArticle))
        {
            readArticlesManager.appendReadArticle(mArticle);
            // The row is redrawn only when its read state changed.
            mAdapter.notifyItemChanged(position);
        }

        if(!isTablet)
        {
            //open activity with details fragment
            Intent intent = new Intent(getActivity(), CalendarDetailsActivity.class);
            intent.putExtra("extra_config", mConfig);
            intent.putExtra("extra_config_item", mConfigItem);
            intent.putExtra("extra_channel", mEventChannel);
            intent.putExtra("extra_guid", mAdapter.getItem(position).getGuid());
            startActivity(intent);
        }
        else
        {
            // On tablets the tap is passed to the parent callback with the same view, position and
            // channel.
            onItemClickListener.onItemClick(v, position, data);
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item)
    {
        if(item.getItemId() == R.id.menu_filter)
        {
            Intent intent = new Intent(getActivity(), ActivityFilter.class);
            Bundle b = new Bundle();
            b.putSerializable("extra_config", mConfig);
            b.putSerializable("extra_config_item", mConfigItem);
            intent.putExtras(b);
            // The result comes back to onActivityResult under request code 1234.
            startActivityForResult(intent, 1234);
        }
        // The superclass result is returned even when the filter entry was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override public void onRefresh()
    {
        if(!mSwipeRefreshLayout.isRefreshing())
        {
            // Shows the indicator when the refresh did not come from the swipe gesture; the load
            // below clears it through the provider callbacks.
            mSwipeRefreshLayout.setRefreshing(true);
        }
        onRefresh(false);
    }

    @Override public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == PermissionUtils.CALENDAR_PERMISSION_RESULT)
        {
            // Only a full grant adds the event at positionForSave; a denial is logged and nothing
            // is added.
            if(PermissionUtils.verifyPermissions(grantResults))
            {
                //Permission has been granted
                //Let's add this event to calendar also
                EventItem eventItem = mAdapter.getItem(positionForSave);
                Utils.addEventToCalendar(getActivity(), eventItem);
            }
            else
            {
                Log.d(TAG, "Calendar permission denied");
            }
        }
    }

    @Override public void onResume()
    {
        super.onResume();
        //Check if should refresh the list.
        if(Prefs.isRefreshList())
        {
            // The flag is cleared before reloading, so one request gives one reload.
            Prefs.setRefreshList(false);

            onRefresh(false);
        }
    }

    public void refreshList()
    {
        // Public entry for a non-forced reload; the result arrives in onCalendarAvailable.
        onRefresh(false);
    }

    public void selectFirstItem()
    {
        // Set before the check so that, if events have not loaded yet, onCalendarAvailable makes
        // the selection on tablets, once: later loads keep the event shown.
        mSelectFirstItem = true;
        if(mEventChannel != null && mEventChannel.getItems() != null)
        {
            mSelectFirstItem = false;
            onItemClick(null, 0, mEventChannel);
        }
    }

    public void selectItemWithGuid(String guid)
    {
        // The guid and the flag are stored first, so a call made before events load is replayed by
        // onCalendarAvailable.
        mGuid = guid;
        mSelectWithGuid = true;
        if(mEventChannel != null && mEventChannel.getItems() != null)
        {
            List<EventItem> events = mEventChannel.getItems();
            boolean found = false;
            int pos = 0;
            for(int i = 0; i < events.size(); i++)
            {
                // The match ignores case and does not stop early, so the last matching event is
                // chosen: if indexes 1 and 4 both match, index 4 is opened.
                if(events.get(i).getGuid().equalsIgnoreCase(mGuid))
                {
                    pos = i;
                    found = true;
                }
            }

            // Without a match the guid and the flag stay set, so every later load tries again.
            if(found)
            {
                onItemClick(null, pos, mEventChannel);
                mGuid = null;
                mSelectWithGuid = false;
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener<EventChannel> onItemClickListener)
    {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Needs onCreateView to have run; it scrolls to the row and tells the adapter which row to
     * mark as selected.
     */
    public void setSelectedItemPosition(final int position)
    {
        mSwipeRecyclerView.smoothScrollToPosition(position);
        mAdapter.setSelectedItemPosition(position);
    }
}
