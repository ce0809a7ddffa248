/*
 * Configures the SearchView inside a menu item, setting its text colours, input type, submit
 * behaviour, searchable info, initial query and focus. It wraps the caller's expand listener so
 * collapsing always clears the query before delegating.
 */
package mobi.evraren.err.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import ee.err.raadio4.R;

/**
 * Helps setup search view in the action bar.
 */
public class SearchMenuHelper {

    public static void setupSearchView(final Activity activity, final MenuItem searchMenuItem, final Menu menu, final String initialQuery, boolean shouldExpand, boolean isMaximized, String hint, final boolean submitOnChanges, boolean submitButtonEnabled, SearchView.OnQueryTextListener queryListener, final MenuItemCompat.OnActionExpandListener expandListener) {
        final SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        // The item's action view must be a support SearchView, or this cast throws.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        searchView.setIconifiedByDefault(true);

        // Looks up SearchView's inner text field. The instanceof check leaves colours unchanged if
        // it is missing.
        final View searchPlate = searchView.findViewById(R.id.search_src_text);
        if (searchPlate instanceof TextView) {
            final TextView searchPlateText = (TextView) searchPlate;
            searchPlateText.setTextColor(ContextCompat.getColor(activity, R.color.white_1));
            searchPlateText.setHintTextColor(ContextCompat.getColor(activity, R.color.white_1));
        }

        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // The submit button appears only when both flags are true.
        searchView.setSubmitButtonEnabled(submitOnChanges && submitButtonEnabled);

        // The keyboard shows a search key only when submitting is allowed.
        searchView.setImeOptions(submitOnChanges ? EditorInfo.IME_ACTION_SEARCH : EditorInfo.IME_ACTION_NONE);

        searchView.setQueryHint(hint);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

        if (shouldExpand) {
            MenuItemCompat.expandActionView(searchMenuItem);
        }

        // An empty initial query clears any leftover text. The false argument means no submit.
        if (!TextUtils.isEmpty(initialQuery)) {
            searchView.setQuery(initialQuery, false);
        } else {
            searchView.setQuery(null, false);
        }

        // Drops focus so the keyboard stays closed, unless isMaximized requests it again at the
        // end.
        searchView.clearFocus();

        searchView.setOnQueryTextListener(queryListener);

        // collapse listener used for resetting the query
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                // Without a caller listener, returning true lets the item expand or collapse.
                if (expandListener != null) {
                    return expandListener.onMenuItemActionExpand(item);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                // Reset the query
                searchView.setQuery(null, false);
                // The query is already reset before the caller sees the collapse.
                if (expandListener != null) {
                    return expandListener.onMenuItemActionCollapse(item);
                }
                return true;
            }
        });

        // The listener was attached after setQuery, so it missed the initial text; this call
        // reports it explicitly.
        if (!TextUtils.isEmpty(initialQuery)) {
            if (queryListener != null) {
                queryListener.onQueryTextChange(initialQuery);
            }
        }

        if (isMaximized) {
            searchView.requestFocus();
        }
    }
}
