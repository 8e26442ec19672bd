// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Calendar arithmetic on dates. Weeks run Monday to Sunday. */
public final class DateUtils {

    private DateUtils() {
    }

    private static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Date toDate(LocalDateTime dateTime) {
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Today at 00:00. */
    public static Date getCurrentDate() {
        return toDate(LocalDate.now());
    }

    /** Now, with the time of day. */
    public static Date getCurrentTime() {
        return new Date();
    }

    /** The date at 00:00, or null for null. */
    public static Date truncateDate(Date date) {
        return date == null ? null : toDate(toLocal(date));
    }

    /** Start of the day (00:00:00.000) when begin is true, else its end (23:59:59.999); null stays null. */
    public static Date getDataFormat(Date date, boolean begin) {
        if (date == null) {
            return null;
        }
        LocalDate day = toLocal(date);
        return begin ? toDate(day) : toDate(LocalDateTime.of(day, LocalTime.MAX.withNano(999_000_000)));
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** Parses text in the pattern; blank text gives null, text that does not fit throws. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Date " + text + " does not match " + pattern, e);
        }
    }

    /** The date moved days later (earlier when negative), keeping the time of day. */
    public static Date getNextDay(Date date, int days) {
        return new Date(date.toInstant().atZone(ZoneId.systemDefault()).plusDays(days).toInstant().toEpochMilli());
    }

    /** The date moved days earlier, keeping the time of day. */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    /** The date moved years later, keeping the time of day (29 Feb goes to 28 Feb). */
    public static Date getNextYear(Date date, int years) {
        return new Date(date.toInstant().atZone(ZoneId.systemDefault()).plusYears(years).toInstant().toEpochMilli());
    }

    /** The date moved months earlier, keeping the time of day. */
    public static Date getLastMonth(Date date, int months) {
        return new Date(date.toInstant().atZone(ZoneId.systemDefault()).minusMonths(months).toInstant().toEpochMilli());
    }

    /** Calendar days from start to end, e.g. 1 Jan to 31 Jan gives 30. */
    public static int getDiffDays(Date start, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocal(start), toLocal(end));
    }

    /**
     * The span from start to end as term text of years, months and days, e.g. "1y2m3d"; zero
     * parts are left out and an empty span is "0d".
     */
    public static String getDiff_ymd(Date start, Date end) {
        Period period = Period.between(toLocal(start), toLocal(end));
        StringBuilder text = new StringBuilder();
        if (period.getYears() != 0) {
            text.append(period.getYears()).append('y');
        }
        if (period.getMonths() != 0) {
            text.append(period.getMonths()).append('m');
        }
        if (period.getDays() != 0 || text.length() == 0) {
            text.append(period.getDays()).append('d');
        }
        return text.toString();
    }

    /** First day of the date's month, 00:00. */
    public static Date getMinMonthDate(Date date) {
        return toDate(toLocal(date).withDayOfMonth(1));
    }

    /** First day of the date's month, 00:00. */
    public static Date getFirstDayOfMonth(Date date) {
        return getMinMonthDate(date);
    }

    /** Last day of the date's month, 00:00. */
    public static Date getMaxMonthDate(Date date) {
        return toDate(toLocal(date).with(TemporalAdjusters.lastDayOfMonth()));
    }

    /** First day of the next month, 00:00. */
    public static Date getFirstDateOfNextMonth(Date date) {
        return toDate(toLocal(date).with(TemporalAdjusters.firstDayOfNextMonth()));
    }

    /** Monday of the date's week, 00:00. */
    public static Date getFirstDayOfWeek(Date date) {
        return toDate(toLocal(date).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
    }

    /** Sunday of the date's week, 00:00. */
    public static Date getMaxWeekDate(Date date) {
        return toDate(toLocal(date).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
    }

    /** Monday of the following week, 00:00. */
    public static Date getNextWeekMonday(Date date) {
        return toDate(toLocal(date).with(TemporalAdjusters.next(DayOfWeek.MONDAY)));
    }

    /** This week: "beginDate" its Monday, "endDate" its Sunday. */
    public static Map<String, Date> getWeekDate() {
        Date today = getCurrentDate();
        Map<String, Date> week = new HashMap<>(2);
        week.put("beginDate", getFirstDayOfWeek(today));
        week.put("endDate", getMaxWeekDate(today));
        return week;
    }
}
