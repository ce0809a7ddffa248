package mobi.evraren.err.fragment;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;

import ee.err.raadio4.R;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.util.SearchMenuHelper;

/**
 * A list with a search action view in the toolbar. The search view posts its events on the bus;
 * the subclasses subscribe to them and show the filtered list.
 */
public abstract class SearchableListFragment extends BaseFragment {

    /**
     * The last search text; null means no search. It is handed to the search view whenever the
     * menu is built, so the text comes back.
     */
    private String query;

    protected abstract void displayList(ArrayList items);

    protected abstract ArrayList getAllItems();

    /**
     * An empty query gives the full list object itself.
     */
    protected abstract ArrayList filterItems(String query);

    protected abstract RecyclerView.Adapter getAdapter();

    protected abstract SuperRecyclerView getRecyclerView();

    /**
     * Shows the new items through the current search query.
     */
    protected void applyFilter(ArrayList items) {
        displayList(filterItems(query));
    }

    /**
     * Shows the items unfiltered. clearQuery only drops the stored query; it does not change what
     * is displayed.
     */
    protected void updateList(ArrayList items, boolean clearQuery) {
        if (clearQuery) {
            query = null;
        }
        displayList(items);
    }

    protected void searchFor(String query) {
        // Stored first, so later applyFilter calls keep filtering by this text.
        this.query = query;
        displayList(filterItems(query));
    }

    /**
     * Only the list that is shown offers its search in the toolbar.
     */
    public void setSwipeEnabled(boolean enabled) {
        setMenuVisibility(enabled);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchMenuHelper.setupSearchView(getActivity(), searchItem, menu, query, false, false,
                getString(R.string.menu_search), false, false,
                new QueryTextListener(getActivity()), new ActionExpandListener(getActivity()));
    }

    /**
     * Posts each change of the search text as a QueryEvent.
     */
    public static class QueryTextListener implements SearchView.OnQueryTextListener {

        private final AppModel appModel;

        QueryTextListener(android.content.Context context) {
            appModel = AppModel.getInstance(context);
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default handling.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Posts on every keystroke; clearing the field posts an empty query.
            appModel.post(new QueryEvent(newText));
            return true;
        }

        public static class QueryEvent {

            private final String query;

            /**
             * Created only by the listener, inside this package.
             */
            QueryEvent(String query) {
                this.query = query;
            }

            public String getQuery() {
                return query;
            }
        }
    }

    /**
     * Posts the opening and closing of the search view as an ExpandEvent.
     */
    public static class ActionExpandListener implements MenuItemCompat.OnActionExpandListener {

        private final AppModel appModel;

        ActionExpandListener(android.content.Context context) {
            appModel = AppModel.getInstance(context);
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            appModel.post(new ExpandEvent(true));
            // Returning true lets the search view expand.
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            appModel.post(new ExpandEvent(false));
            // Returning true lets the search view collapse.
            return true;
        }

        public static class ExpandEvent {

            private final boolean open;

            ExpandEvent(boolean open) {
                this.open = open;
            }

            public boolean getOpen() {
                return open;
            }
        }
    }
}
