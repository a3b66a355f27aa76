/*
 * Offers a list of date formats in which each entry shows a fixed sample date rendered in that
 * format, and copies changes of the stored value into GlobalSettings. setup must run before the
 * list is shown, because it sets the sample date, builds the labels and selects the saved format.
 * Until registerListener is called, a new pick is stored but is not passed on.
 */
package com.velvavex.host.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.velvavex.core.dateformat.DateFormatHelper;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.host.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateFormatPreference extends ListPreference implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Sample date used for every entry label; it stays null until setup runs.
	 */
	private Calendar calendar;

	public DateFormatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context) {
		calendar = Calendar.getInstance();
		// Month index 11 is December, since Calendar months count from zero, so the sample is
		// December 31 at 13:00 of the current year.
		calendar.set(calendar.get(Calendar.YEAR), 11, 31, 13, 0, 0);
		buildEntries(context);
		
		setEntryValues(R.array.date_formats);
		setValue(String.valueOf(loadDateFormat()));
		setSummary(getEntry());
	}

	public void registerListener(Context context) {
		SharedPreferences preferences = getSharedPreferences();

		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(getKey())) {
			// Values are the numeric strings of R.array.date_formats. A missing value falls back
			// to "0" before it is parsed.
			String newValue = sharedPreferences.getString(key, String.valueOf(0));

			GlobalSettings.setDateFormat(getContext(), Integer.parseInt(newValue));
			setSummary(getEntry());
		}
	}

	private void buildEntries(Context context) {
		Resources res = getContext().getResources();
		String[] resources = res.getStringArray(R.array.date_formats);
		String[] entries = new String[resources.length];

		SimpleDateFormat format = new SimpleDateFormat();

		for (int i = 0; i < entries.length; i++) {
			int value = Integer.valueOf(resources[i]);
			Log.i("yongan", "format=" + value);

			format.applyPattern(DateFormatHelper.getDateFormat(context, value));
			String date =format.format(calendar.getTime());
			// Codes 0 and 1 wrap the sample in a labelled string, and any other code shows the
			// formatted sample alone.
			if (value == 0) {
				entries[i] = context.getString(R.string.default_date_format, date);
			} else if (value == 1) {
				entries[i] = context.getString(R.string.regional_date_format, date);
			} else {
				entries[i] = date;
			}
		}

		setEntries(entries);
	}

	private int loadDateFormat() {
		return GlobalSettings.getDateFormat(getContext());
	}
}
