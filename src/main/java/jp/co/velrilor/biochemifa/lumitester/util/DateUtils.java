package jp.co.velrilor.biochemifa.lumitester.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date utilities. The app, the database texts and the server all use one date format, to the millisecond.
 */
public class DateUtils {

    /** The date format of the app and the server. */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /** The same format cut after the seconds and after the day, for texts that end there. */
    private static final String[] SHORT_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /**
     * Current date and time.
     * @return now
     */
    public static Date now() {
        return new Date();
    }

    /**
     * Current date and time as text.
     * @return text in the date format
     */
    public static String formatNow() {
        return formatDate(now());
    }

    /**
     * Today, from 00:00, as text.
     * @return text in the date format
     */
    public static String today() {
        return formatDate(truncateToDay(now()));
    }

    /**
     * Date as text.
     * @param date
     * @return text in the date format, null for a null date
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII whatever the device language is.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Text in the date format, or in the same format ending after the seconds or after the day, as a date.
     * @param text
     * @return date, null when the text cannot be read
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            // The full format must be tried first. parse(String) ignores trailing text, so
            // "yyyy-MM-dd" would accept a full text and drop its time. For the same reason
            // SHORT_FORMATS keeps the longer format first. Texts are read in the default time
            // zone.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            for (String format : SHORT_FORMATS) {
                try {
                    return new SimpleDateFormat(format, Locale.US).parse(text);
                } catch (ParseException ignored) {
                }
            }
            return null;
        }
    }

    /**
     * Milliseconds since 1970 as a date.
     * @param millis
     * @return date
     */
    public static Date toDate(long millis) {
        return new Date(millis);
    }

    /**
     * Date as milliseconds since 1970.
     * @param date
     * @return milliseconds
     */
    public static long toMillis(Date date) {
        // The date must not be null, unlike in formatDate.
        return date.getTime();
    }

    /**
     * Start of the day of a date.
     * @param date
     * @return the day at 00:00:00.000
     */
    public static Date truncateToDay(Date date) {
        // The day boundary is taken in the default time zone, the same zone formatDate writes in.
        return org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.DATE);
    }

    /**
     * Id of the default time zone, such as Asia/Tokyo.
     * @return time zone id
     */
    public static String getTimeZoneName() {
        // This returns the zone id, not a display name.
        return TimeZone.getDefault().getID();
    }
}
