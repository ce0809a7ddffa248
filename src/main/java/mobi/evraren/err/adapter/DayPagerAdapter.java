/*
 * Backs a pager of schedule days. setDates replaces the list of Calendar days and refreshes the
 * pager, getItem builds a ScheduleDayFragment for a day, and getPageTitle formats that day in the
 * locale taken from string resources. indexOfDate turns a day back into a page position.
 */
package mobi.evraren.err.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ee.err.raadio4.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mobi.evraren.err.fragment.ScheduleDayFragment;
import mobi.evraren.err.util.AppUtils;

/**
 * One schedule page per day, titled with the weekday and date.
 */
public class DayPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Calendar> dates = new ArrayList<>();
    private final SimpleDateFormat titleFormat;

    public DayPagerAdapter(FragmentManager fragmentManager, FragmentActivity activity) {
        super(fragmentManager);
        // e.g. "E 12.12", in the locale given in resources
        titleFormat = new SimpleDateFormat("EEE dd.MM", new Locale(
                activity.getResources().getString(R.string.default_locale_language),
                activity.getResources().getString(R.string.default_locale_country)));
    }

    public void setDates(List<Calendar> dates) {
        this.dates.clear();
        // Copies the given days, so later changes to the caller's list do not reach the pager
        // until setDates is called again.
        this.dates.addAll(dates);
        notifyDataSetChanged();
    }

    public Calendar getDate(int position) {
        return dates.get(position);
    }

    /**
     * Returns the page of the given day, or -1 when it has none.
     */
    public int indexOfDate(Calendar date) {
        for (int i = 0; i < dates.size(); i++) {
            // A linear scan that compares by calendar day only, so the first entry on the same day
            // wins, whatever its time of day.
            if (AppUtils.isSameDay(dates.get(i), date)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter calls this when it needs a fragment for a page, and each call
        // builds a new instance for that day.
        return ScheduleDayFragment.newInstance(dates.get(position));
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleFormat.format(dates.get(position).getTime());
    }
}
