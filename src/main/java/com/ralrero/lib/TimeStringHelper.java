/*
 * Formats millisecond timestamps as text with SimpleDateFormat through a lazily created shared
 * instance. Every overload ends in getTimeString(long, String), which builds a new formatter on
 * each call. When no pattern is given, a compact year-to-millisecond pattern is used.
 */
package com.ralrero.lib;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeStringHelper {
    private static final String TAG = "TimeStringHelper";
    private static TimeStringHelper m_inst = null;

    public static TimeStringHelper getInstance(boolean bForceNew) {
        if (bForceNew) {
            m_inst = null;
        }
        return getInstance();
    }

    public static TimeStringHelper getInstance() {
        if (m_inst == null) {
            m_inst = new TimeStringHelper();
        }
        return m_inst;
    }

    private TimeStringHelper() {
        init();
    }
    private void init() {
    }

    /**
     * Seventeen digits with no separators: four for the year, two each for month, day, 24-hour
     * hour, minute and second, then three for milliseconds.
     */
    private static final String DEFAULT_TIMEFORMAT = "yyyyMMddHHmmssSSS";
    public String getCurrentTimeString() {
        return getCurrentTimeString(DEFAULT_TIMEFORMAT);
    }
    public String getCurrentTimeString(String timeFormat) {
        // Reads the current time as milliseconds since the epoch, the same kind of value
        // getTimeString takes.
        long tInMs = Calendar.getInstance().getTimeInMillis();
        return getTimeString(tInMs, timeFormat);
    }
    public String getTimeString(long timeStamp) {
        return getTimeString(timeStamp, DEFAULT_TIMEFORMAT);
    }
    public String getTimeString(long timeStamp, String timeFormat) {
        String result = "";
        try
        {
            // The formatter uses the default locale and time zone; a bad pattern throws
            // IllegalArgumentException, which the catch below handles.
            DateFormat sdf = new SimpleDateFormat(timeFormat);
            Date netDate = (new Date(timeStamp));
            return sdf.format(netDate);
        }
        catch (Exception ex)
        {
            Logger.w(TAG, "ex: "+ex.toString());
            // On any failure the caller gets an empty string, not null.
            return result;
        }
    }

}
