/* Stand-in for the maker's util library (not served): date helpers used by the kit. */
package my.com.elnefen.SSMobileUtilEngine.common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static date helpers. Patterns are SimpleDateFormat patterns, parsed strictly (not lenient) and
 * over the whole string.
 */
public class DateUtil {

    private DateUtil() {}

    /**
     * @return the current time in epoch milliseconds
     */
    public static long todayDatetime() {
        return System.currentTimeMillis();
    }

    /**
     * @return true when the whole value parses under the pattern, e.g. "1227" under "MMyy"
     */
    public static boolean checkDateFormat(String value, String pattern) {
        return parse(value, pattern) != null;
    }

    /**
     * A date stands for the whole period its pattern can express: "MMyy" (a card expiry) is
     * expired only once the last millisecond of that month is past; a pattern with days ends with
     * the day, and so on. A value that does not parse counts as expired. Two-digit years follow
     * SimpleDateFormat (within 80 years before and 20 after today).
     */
    public static boolean isDateExpired(String value, String pattern) {
        Date date = parse(value, pattern);
        if (date == null) {
            return true;
        }
        Calendar periodEnd = Calendar.getInstance();
        periodEnd.setTime(date);
        periodEnd.add(smallestField(pattern), 1);
        periodEnd.add(Calendar.MILLISECOND, -1);
        return periodEnd.getTimeInMillis() < System.currentTimeMillis();
    }

    private static Date parse(String value, String pattern) {
        if (value == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        return position.getIndex() == value.length() ? date : null;
    }

    /**
     * The Calendar field of the finest unit the pattern holds; quoted text is skipped.
     */
    private static int smallestField(String pattern) {
        String letters = pattern.replaceAll("'[^']*'", "");
        if (letters.contains("S")) {
            return Calendar.MILLISECOND;
        } else if (letters.contains("s")) {
            return Calendar.SECOND;
        } else if (letters.contains("m")) {
            return Calendar.MINUTE;
        } else if (letters.matches(".*[HkKh].*")) {
            return Calendar.HOUR_OF_DAY;
        } else if (letters.matches(".*[dDEFu].*")) {
            return Calendar.DAY_OF_MONTH;
        } else if (letters.matches(".*[ML].*")) {
            return Calendar.MONTH;
        }
        return Calendar.YEAR;
    }
}
