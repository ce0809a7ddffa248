/*
 * Shows a drawer menu of five items numbered 1 to 5 and keeps one of them highlighted. A tap waits
 * briefly, then highlights the tapped item and posts a DrawerMenuEvent with its number through
 * AppModel so other parts of the app can react. The active number is held in activeItemIndex:
 * setActiveItem updates it, onSaveInstanceState stores it, and onCreateView restores it before
 * applying it. setActiveItem works on the five views found in onCreateView, so it must run after
 * the view is created.
 */
package mobi.evraren.err.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ee.err.raadio4.R;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.model.event.DrawerMenuEvent;

public class DrawerMenuFragment extends BaseFragment {

    /**
     * Bundle key prefixed with the class name so it does not collide with keys other classes put
     * in the same Bundle.
     */
    private static final String STATE_ACTIVE_MENU_ITEM = DrawerMenuFragment.class.getName() + ".STATE_ACTIVE_MENUITEM";

    private View liveRadioItem;
    private View scheduleItem;
    private View podcastsItem;
    private View playerItem;
    private View settingsItem;
    /**
     * Starts at 1 (live radio), which is the item highlighted when no saved state exists; only 1
     * to 5 select an item in setActiveItem.
     */
    private int activeItemIndex = 1;

    public static DrawerMenuFragment newInstance() {
        return new DrawerMenuFragment();
    }

    /**
     * Clearing all five before activating the target leaves exactly one item activated, whichever
     * was active before.
     */
    private void highlightItem(View menuItem) {
        liveRadioItem.setActivated(false);
        scheduleItem.setActivated(false);
        podcastsItem.setActivated(false);
        playerItem.setActivated(false);
        settingsItem.setActivated(false);
        menuItem.setActivated(true);
    }

    /**
     * On API 21 and later the switch waits 500 ms; older versions use 0 ms, which still defers the
     * work to a later pass of the UI message loop because postDelayed is used either way.
     */
    private void selectMenuItemDelayed(final int index) {
        final long delay;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            delay = 500L;
        } else {
            delay = 0L;
        }
        liveRadioItem.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Highlight and event happen together in the same run, so listeners never see an
                // event for an item that is not highlighted.
                setActiveItem(index);
                AppModel.getInstance(DrawerMenuFragment.this).post(new DrawerMenuEvent(index));
            }
        }, delay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.drawer_menu_fragment, container, false);

        liveRadioItem = view.findViewById(R.id.drawer_menu_live_radio);
        scheduleItem = view.findViewById(R.id.drawer_menu_schedule);
        // The three middle items are forced visible whatever visibility the layout gives them.
        scheduleItem.setVisibility(View.VISIBLE);
        podcastsItem = view.findViewById(R.id.drawer_menu_podcasts);
        podcastsItem.setVisibility(View.VISIBLE);
        playerItem = view.findViewById(R.id.drawer_menu_player);
        playerItem.setVisibility(View.VISIBLE);
        settingsItem = view.findViewById(R.id.drawer_menu_settings);

        // Each listener passes a fixed number that must match the branches in setActiveItem, or
        // the tap would post an event without highlighting anything.
        liveRadioItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMenuItemDelayed(1);
            }
        });
        scheduleItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMenuItemDelayed(2);
            }
        });
        podcastsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMenuItemDelayed(3);
            }
        });
        playerItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMenuItemDelayed(4);
            }
        });
        settingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMenuItemDelayed(5);
            }
        });

        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing, and setActiveItem ignores 0, so nothing
            // would be highlighted.
            activeItemIndex = savedInstanceState.getInt(STATE_ACTIVE_MENU_ITEM);
        }

        setActiveItem(activeItemIndex);
        return view;
    }

    /**
     * An index outside 1 to 5 is still stored but returns before highlighting. For example,
     * setActiveItem(7) keeps the previous highlight, and 7 is what onSaveInstanceState saves.
     */
    public void setActiveItem(int index) {
        activeItemIndex = index;
        View activeItem;
        if (index == 1) {
            activeItem = liveRadioItem;
        } else if (index == 2) {
            activeItem = scheduleItem;
        } else if (index == 3) {
            activeItem = podcastsItem;
        } else if (index == 4) {
            activeItem = playerItem;
        } else if (index == 5) {
            activeItem = settingsItem;
        } else {
            return;
        }
        highlightItem(activeItem);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_ACTIVE_MENU_ITEM, activeItemIndex);
    }

}
