/*
 * A pager of day tabs covering 38 consecutive days, starting 30 days before today. The selected
 * date comes from saved state, then the arguments, then the current time, and the pager opens on
 * it. Each page change updates selectedDate, sets the toolbar subtitle to the month and year, and
 * records a page view with a dated path. When the view is destroyed, the selected date is posted
 * in a SaveStateEvent under TAG.
 */
package mobi.evraren.err.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ee.err.raadio4.R;
import mobi.evraren.err.adapter.DayPagerAdapter;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.model.event.SaveStateEvent;
import mobi.evraren.err.util.AppUtils;

public class ScheduleFragment extends BaseFragment {

	/**
	 * Key under which the selected date is posted in a SaveStateEvent when the view is destroyed.
	 */
	public static final String TAG = "mobi.evraren.err.d.l";

	public static final String ARG_SELECTED_DATE = ScheduleFragment.class.getName() + ".ARG_SELECTED_DATE";

	private static final String STATE_SELECTED_DATE = ScheduleFragment.class.getName() + ".STATE_SELECTED_DATE";

	private DayPagerAdapter adapter;

	private Calendar selectedDate;

	private Locale locale;

	private SimpleDateFormat dateFormat;

	public static ScheduleFragment newInstance(Calendar selectedDate) {
		final ScheduleFragment fragment = new ScheduleFragment();
		final Bundle args = new Bundle();
		args.putSerializable(ARG_SELECTED_DATE, selectedDate);
		fragment.setArguments(args);

		return fragment;
	}

	public ScheduleFragment() {
		// Required empty public constructor.
	}

	/**
	 * The pattern gives the standalone month name and the year in the configured locale, with the
	 * first letter upper-cased; results of two characters or fewer are left unchanged.
	 */
	private String formatTitle(Calendar date) {
		String result = dateFormat.format(new Date(date.getTimeInMillis()));
		if (!TextUtils.isEmpty(result) && result.length() > 2) {
			result = result.substring(0, 1).toUpperCase(locale) + result.substring(1);
		}

		return result;
	}

	/**
	 * Calendar.MONTH is zero-based, hence the +1, and the month and day are zero-padded, so month
	 * index 2 becomes "03".
	 */
	private String buildScheduleUrl(Calendar date) {
		if (date == null) {
			return null;
		}

		return AppUtils.joinPath("r4",
				"schedule",
				Integer.toString(date.get(Calendar.YEAR)),
				String.format("%02d", date.get(Calendar.MONTH) + 1),
				String.format("%02d", date.get(Calendar.DATE)),
				"app",
				"android");
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		final View fragmentView = inflater.inflate(R.layout.tab_fragment, container, false);

		final ViewPager viewPager = (ViewPager) fragmentView.findViewById(R.id.pager);
		final TabLayout tabLayout = (TabLayout) fragmentView.findViewById(R.id.tabs);

		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				/* nothing to do */
			}

			@Override
			public void onPageSelected(int position) {
				// The adapter is read back from the pager to map the position to its date.
				final DayPagerAdapter pagerAdapter = (DayPagerAdapter) viewPager.getAdapter();
				selectedDate = pagerAdapter.getDate(position);

				setSubtitle(formatTitle(selectedDate));

				ScheduleFragment.this.recordPageView(buildScheduleUrl(selectedDate), true);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				/* nothing to do */
			}
		});

		tabLayout.setupWithViewPager(viewPager);

		// indexOfDate gives -1 when the date is outside the 38-day range; the pager then stays on
		// its first page.
		final int index = ((DayPagerAdapter) viewPager.getAdapter()).indexOfDate(selectedDate);
		if (index != -1) {
			viewPager.setCurrentItem(index);
		}

		return fragmentView;
	}

	@Override
	public String getPageName() {
		return getString(R.string.title_schedule);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Locale and format are built from string resources, so the month names follow the app's
		// configured language rather than the device's.
		locale = new Locale(getResources().getString(R.string.default_locale_language),
				getResources().getString(R.string.default_locale_country));
		dateFormat = new SimpleDateFormat("LLLL' 'yyyy", locale);

		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			selectedDate = (Calendar) getArguments().getSerializable(ARG_SELECTED_DATE);
		} else {
			selectedDate = (Calendar) savedInstanceState.getSerializable(STATE_SELECTED_DATE);
		}

		if (selectedDate == null) {
			selectedDate = Calendar.getInstance();
		}

		adapter = new DayPagerAdapter(getChildFragmentManager(), getActivity());

		// Starts 30 days back and adds one day per step, so today is at index 30 and the last
		// entry is seven days ahead; each entry is its own Calendar, so later add calls do not
		// change entries already in the list.
		final Calendar now = Calendar.getInstance();
		now.add(Calendar.DAY_OF_YEAR, -30);
		final List<Calendar> list = new ArrayList<>();
		for (int i = 0; i < 38; i++) {
			final Calendar date = Calendar.getInstance();
			date.setTimeInMillis(now.getTimeInMillis());
			list.add(date);
			now.add(Calendar.DAY_OF_YEAR, 1);
		}

		adapter.setDates(list);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable(STATE_SELECTED_DATE, selectedDate);
	}

	@Override
	public void onResume() {
		final Toolbar toolbar = ((Toolbar) getView().findViewById(R.id.toolbar_2));
		setupToolbar(toolbar, false);

		super.onResume();

		// The subtitle is set after the base resume and cleared again in onPause.
		setSubtitle(formatTitle(selectedDate));
	}

	@Override
	public void onPause() {
		final Toolbar toolbar = ((Toolbar) getView().findViewById(R.id.toolbar_2));
		setupToolbar(toolbar, true);

		setSubtitle((String) null);

		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		final Map<String, Object> extras = new HashMap<>();
		extras.put(ARG_SELECTED_DATE, selectedDate);
		// Posted through the model so the selected date can be picked up after this view is gone.
		AppModel.getInstance(this).post(new SaveStateEvent(TAG, extras));
	}
}
