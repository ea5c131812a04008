/*
 * Hosts the calendar screen for one config item, placing a list of events and the details of one
 * event in child fragments. On tablets the list goes into calendar_container and each chosen event
 * replaces the fragment in calendar_details_container. On phones calendar_container holds either
 * the list or, when both a guid and a channel are passed in, the details of that event directly.
 * onCreate reads the arguments and onCreateView finds the containers, both before
 * onActivityCreated uses them. mEventItems and mPosition hold the shown event: onItemClick and
 * onPullTriggered move it, and getPosition, isFirstItem and isLastItem report it.
 */
package ch.nth.android.apload.calendar.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.nth.android.apload.calendar.OnItemClickListener;
import ch.nth.android.apload.calendar.R;
import ch.nth.android.apload.common.data.calendar.EventChannel;
import ch.nth.android.apload.common.data.calendar.EventItem;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.fragment.AploadBaseFragment;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.support.v14.widget.PullToLoadLayout;

import java.util.List;

public class CalendarFragment extends AploadBaseFragment implements OnItemClickListener<EventChannel>, CalendarDetailsFragment.PullListener
{
    private static final String TAG = CalendarFragment.class.getSimpleName();

    /**
     * Set in onAttach, which runs before onActivityCreated reads it to choose the layout path.
     */
    private boolean isTablet;
    private CalendarListFragment mCalendarFragmentList;
    private CalendarDetailsFragment mCalendarFragmentDetails;
    private ConfigItem mConfigItem;
    private Config mConfig;

    /**
     * Channel from the extra_channel argument, replaced by the one each accepted onItemClick
     * passes in.
     */
    private EventChannel mEventChannel;

    /**
     * Events of mEventChannel that mPosition indexes. Null until the phone guid path or
     * onItemClick sets it; onPullTriggered and isLastItem read it.
     */
    private List<EventItem> mEventItems;

    /**
     * Index of the shown event in mEventItems; onPullTriggered keeps it within 0 to size - 1.
     */
    private int mPosition = 0;

    private String mGuid;

    //for tablets
    private View mCalendarListContainer;
    private View mCalendarDetailsContainer;

    /**
     * Without a guid, phones show the list and tablets show the list with its first event
     * selected.
     */
    public static CalendarFragment newInstance(Config config, ConfigItem configItem)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_config", config);
        bundle.putSerializable("extra_config_item", configItem);
        CalendarFragment calendarFragment = new CalendarFragment();
        calendarFragment.setArguments(bundle);
        return calendarFragment;
    }

    /**
     * With a guid but no channel, phones still show the list, and the list is handed the guid so
     * it can select that event itself.
     */
    public static CalendarFragment newInstance(Config config, ConfigItem configItem, String guid)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_config", config);
        bundle.putSerializable("extra_config_item", configItem);
        bundle.putString("extra_guid", guid);
        CalendarFragment calendarFragment = new CalendarFragment();
        calendarFragment.setArguments(bundle);
        return calendarFragment;
    }

    /**
     * With both a channel and a guid, phones skip the list and open that event's details at once.
     */
    public static CalendarFragment newInstance(Config config, ConfigItem configItem, EventChannel eventChannel, String guid)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_config", config);
        bundle.putSerializable("extra_config_item", configItem);
        bundle.putSerializable("extra_channel", eventChannel);
        bundle.putString("extra_guid", guid);
        CalendarFragment calendarFragment = new CalendarFragment();
        calendarFragment.setArguments(bundle);
        return calendarFragment;
    }

    @Override public int getPosition()
    {
        return mPosition;
    }

    @Override public boolean isFirstItem()
    {
        return mPosition == 0;
    }

    @Override public boolean isLastItem()
    {
        // With 5 events this is true only at position 4.
        return mPosition == mEventItems.size() - 1;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if(isTablet)
        {
            if(mCalendarListContainer != null)
            {
                // The list receives the guid so it can select that event once its events load.
                mCalendarFragmentList = CalendarListFragment.newInstance(mConfig, mConfigItem, mGuid);
                mCalendarFragmentList.setOnItemClickListener(this);
                getChildFragmentManager().beginTransaction().add(R.id.calendar_container,
                                                 mCalendarFragmentList).commit();
            }

            //Display first post on the load
            if(mCalendarDetailsContainer != null && TextUtils.isEmpty(mGuid))
            {
                // With no guid, the list is asked for its first event; if its events have not
                // loaded yet, it remembers the request.
                mCalendarFragmentList.selectFirstItem();
            }
        }
        else
        {
            if(!TextUtils.isEmpty(mGuid) && mEventChannel != null)
            {
                mEventItems = mEventChannel.getItems();
                if(mEventItems.size() > 0)
                {
                    // The loop does not stop at a match, so the last event with that guid wins;
                    // with no match mPosition stays 0 and the first event opens. A match at index
                    // 2 sets 3, which onPullTriggered(0) turns back into 2.
                    for(int i = 0; i < mEventItems.size(); i++)
                    {
                        if(mEventItems.get(i).getGuid().equals(mGuid))
                        {
                            mPosition = i + 1;
                        }
                    }
                }
                onPullTriggered(0);
            }
            else
            {
                mCalendarFragmentList = CalendarListFragment.newInstance(mConfig, mConfigItem, mGuid);
                mCalendarFragmentList.setOnItemClickListener(this);
                getChildFragmentManager().beginTransaction().add(R.id.calendar_container,
                                                 mCalendarFragmentList).commit();
            }
        }
        // The options menu is offered only when the config item defines a create entry.
        if(mConfigItem.getCreate() != null)
        {
            setHasOptionsMenu(true);
        }
    }

    /**
     * Adding to the calendar is handled by the list; nothing happens here.
     */
    @Override public void onAddToCalendarItemClick(final View v, final int position)
    {
    }

    @Override public void onAttach(final Context context)
    {
        super.onAttach(context);

        isTablet = Utils.isTablet(context);
    }

    @Override public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null)
        {
            // Absent keys give null; a null channel or an empty guid sends phones down the list
            // path.
            mConfig = (Config) args.getSerializable("extra_config");
            mConfigItem = (ConfigItem) args.getSerializable("extra_config_item");
            mEventChannel = (EventChannel) args.getSerializable("extra_channel");
            mGuid = args.getString("extra_guid");
        }
    }

    @Nullable @Override public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        // findViewById returns null for an id the inflated layout lacks; the tablet path checks
        // both containers before use.
        mCalendarListContainer = view.findViewById(R.id.calendar_container);
        mCalendarDetailsContainer = view.findViewById(R.id.calendar_details_container);
        return view;
    }

    @Override public boolean onItemClick(View v, int position, EventChannel data)
    {
        // A channel without an event at position leaves the shown event as it is.
        if(data == null || data.getItems() == null || position < 0 || position >= data.getItems().size())
        {
            return false;
        }
        // The checks above guarantee that data and its items are non-null and that position is a
        // valid index.
        mEventChannel = data;
        if(mEventChannel != null)
        {
            mEventItems = mEventChannel.getItems();
            if(mEventItems.size() > 0)
            {
                for(int i = 0; i < mEventItems.size(); i++)
                {
                    if(i == position)
                    {
                        // Same one-ahead offset as in onActivityCreated: position 0 becomes 1,
                        // then onPullTriggered(0) brings it back to 0.
                        mPosition = i + 1;
                    }
                }
            }
        }
        // Builds and shows the details of the event at the corrected mPosition.
        onPullTriggered(0);
        return true;
    }

    @Override public void onPullTriggered(final int direction)
    {
        // Direction 1 steps forward and any other direction steps back, clamped to [0, size - 1].
        // With 5 items, position 4 and direction 1 stays 4; position 0 and direction 0 stays 0.
        mPosition = direction == PullToLoadLayout.SIDE_BOTTOM ? Math.min(mPosition + 1, mEventItems.size() - 1) : Math.max(0, mPosition - 1);

        // On tablets the details sit beside the list, so the list is scrolled and highlighted to
        // the same event.
        if(isTablet)
        {
            if(mCalendarFragmentList != null)
            {
                mCalendarFragmentList.setSelectedItemPosition(mPosition);
            }
            // Enter and exit animations are picked by the same direction that picked the step.
            mCalendarFragmentDetails = CalendarDetailsFragment.newInstance(mConfig, mConfigItem, mEventItems.get(mPosition));
            mCalendarFragmentDetails.setPullListener(this);
            // commitAllowingStateLoss lets this run even after the activity has saved its state,
            // where commit would throw IllegalStateException; the change may then be lost on
            // restore.
            getChildFragmentManager().beginTransaction()
                                     .setCustomAnimations(direction == PullToLoadLayout.SIDE_BOTTOM ? R.anim.slide_in_to_top : R.anim.slide_in_to_bottom,
                                        direction == PullToLoadLayout.SIDE_BOTTOM ? R.anim.slide_out_to_bottom : R.anim.slide_out_to_top)
                                     .replace(R.id.calendar_details_container, mCalendarFragmentDetails)
                                     .commitAllowingStateLoss();
        }
        else
        {
            // On phones the details replace whatever calendar_container holds, the list included.
            mCalendarFragmentDetails = CalendarDetailsFragment.newInstance(mConfig, mConfigItem, mEventItems.get(mPosition));
            mCalendarFragmentDetails.setPullListener(this);
            getChildFragmentManager().beginTransaction()
                                     .setCustomAnimations(direction == PullToLoadLayout.SIDE_BOTTOM ? R.anim.slide_in_to_top : R.anim.slide_in_to_bottom,
                                        direction == PullToLoadLayout.SIDE_BOTTOM ? R.anim.slide_out_to_bottom : R.anim.slide_out_to_top)
                                     .replace(R.id.calendar_container, mCalendarFragmentDetails)
                                     .commit();
        }
    }
}
