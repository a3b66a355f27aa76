/*
 * Turns an integer date-format option into a date pattern string. Option 0 reads the system
 * date-format setting and picks a matching string resource. Option 1 asks the platform for its
 * pattern by reflection, falling back to the locale's short date pattern. Options 2 to 17 each map
 * to one fixed string resource. Any other value throws IllegalArgumentException from the resource
 * lookup.
 */
package com.velvavex.core.dateformat;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.velvavex.core.R;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;

/**
 * Helper class to get correct date format in current system.
 * <p>
 * Usage: 
 * {@link #getDateFormat(Context, int)}
 */
public class DateFormatHelper {

    /**
     * Get the date format string for the given format option.
     *
     * @param context context
     * @param format user settings of date format
     * @return date format string
     */
    public static String getDateFormat(Context context, int format) {
        if (format == 0) {
            return getDateFormatFromSettings(context);
        } else if (format == 1) {
            return getSystemDateFormat(context);
        } else {
            // Every value other than 0 and 1 comes here, so an out-of-range option throws rather
            // than returning a default.
            int resId = getResIdForFormat(format);
            return context.getString(resId);
        }
    }

    private static int getResIdForFormat(int format) {
        int resId;
        // Each option from 2 to 17 maps to exactly one resource. Options 2 to 8 use the skeleton
        // strings, 9 to 11 the hyphen ones, 12 to 14 the slash ones and 15 to 17 the dot ones.
        switch (format) {
            case 3:
                resId = R.string.date_format_skeleton_eeemmmd;
                break;
            case 5:
                resId = R.string.date_format_skeleton_mmmd;
                break;
            case 2:
                resId = R.string.date_format_skeleton_eeemmmdyyyy;
                break;
            case 4:
                resId = R.string.date_format_skeleton_mmmdyyyy;
                break;
            case 7:
                resId = R.string.date_format_skeleton_eeemmdd;
                break;
            case 8:
                resId = R.string.date_format_skeleton_mmdd;
                break;
            case 6:
                resId = R.string.date_format_skeleton_eeemmddyyyy;
                break;
            case 12:
                resId = R.string.date_format_slash_mmddyyyy;
                break;
            case 13:
                resId = R.string.date_format_slash_ddmmyyyy;
                break;
            case 14:
                resId = R.string.date_format_slash_yyyymmdd;
                break;
            case 9:
                resId = R.string.date_format_hyphen_mmddyyyy;
                break;
            case 10:
                resId = R.string.date_format_hyphen_ddmmyyyy;
                break;
            case 11:
                resId = R.string.date_format_hyphen_yyyymmdd;
                break;
            case 15:
                resId = R.string.date_format_dot_mmddyyyy;
                break;
            case 16:
                resId = R.string.date_format_dot_ddmmyyyy;
                break;
            case 17:
                resId = R.string.date_format_dot_yyyymmdd;
                break;
            default:
                throw new IllegalArgumentException("Date format "+format+" is not valid when getting resource id!");
        }
        return resId;
    }

    private static String getDateFormatFromSettings(Context context) {
        // An unset setting comes back null, which TextUtils.isEmpty treats as empty. Only three
        // stored patterns are matched exactly. yyyy-MM-dd and MM-dd-yyyy share one resource, and
        // dd-MM-yyyy gets its own. Any other stored value, such as MM/dd/yyyy, falls through to
        // getSystemDateFormat.
        String format = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        String dateFormat;
        if (TextUtils.isEmpty(format)) {
            dateFormat = context.getString(R.string.abbrev_wday_month_day_no_year);
        } else if ("yyyy-MM-dd".equals(format) || "MM-dd-yyyy".equals(format)) {
            dateFormat = context.getString(R.string.abbrev_wday_abbrev_month_day_no_year);
        } else if ("dd-MM-yyyy".equals(format)) {
            dateFormat = context.getString(R.string.abbrev_wday_day_abbrev_month_no_year);
        } else {
            dateFormat = getSystemDateFormat(context);
        }
        return dateFormat;
    }

    /**
     * Where the hidden method is gone, as on newer systems, the user's short date pattern stands
     * in for it.
     */
    private static String getSystemDateFormat(Context context) {
        // An empty skeleton is passed, and a null result selects the fallback. The cast requires
        // DateFormat.getDateFormat to return a SimpleDateFormat so that toPattern can be read.
        String dateFormat = reflectDateFormat(context, "");
        return dateFormat != null ? dateFormat
                : ((SimpleDateFormat) DateFormat.getDateFormat(context)).toPattern();
    }

    // Calls the hidden DateFormat.getDateFormatStringForSetting; returns null if that fails
    private static String reflectDateFormat(final Context context, final String skeleton) {
        String dateFormat = null;
        // The lookup, the access change and the call share one try block. A missing class or
        // method, a refused access or an exception thrown inside the call all leave the result
        // null.
        try {
            Class<?> clz = Class.forName("android.text.format.DateFormat");
            Method getDateFormatStringForSetting = clz.getDeclaredMethod("getDateFormatStringForSetting", Context.class, String.class);
            if (!getDateFormatStringForSetting.isAccessible()) {
                getDateFormatStringForSetting.setAccessible(true);
            }
            // The receiver is null, as for a static method, and the result is cast directly to
            // String.
            dateFormat = (String)getDateFormatStringForSetting.invoke(null, context, skeleton);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateFormat;
    }
}
