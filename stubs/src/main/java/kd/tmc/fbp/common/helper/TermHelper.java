// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.helper;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Terms and settlement dates. A term is text of years, months and days such as "1y", "6m",
 * "90d" or "1y2m3d" (letters in either case, at least one part, parts in that order).
 * <p>
 * Working days come from work calendars: a calendar's entry "entryentity" lists dates ("date")
 * with whether they are working days ("workday"); a date it does not list is a working day from
 * Monday to Friday. A date is a working day when it is one in every given calendar.
 */
public final class TermHelper {

    private static final Pattern TERM = Pattern.compile("(?i)^(?:(\\d+)y)?(?:(\\d+)m)?(?:(\\d+)d)?$");

    private TermHelper() {
    }

    /** Whether the term is well formed; a wrong term is reported on the view. A blank term is accepted. */
    public static boolean isRightFormat(IDataModel model, IFormView view, String term) {
        if (term == null || term.trim().isEmpty()) {
            return true;
        }
        String text = term.trim();
        if (TERM.matcher(text).matches() && text.matches(".*\\d.*")) {
            return true;
        }
        view.showTipNotification("期限格式不正确，请按“1y2m3d”的格式输入年、月、日。");
        return false;
    }

    /** The base date plus the term's years, months and days; null for a blank term or no base date. */
    public static Date getDateByBaseDate4ymd(String term, Date baseDate) {
        if (term == null || term.trim().isEmpty() || baseDate == null) {
            return null;
        }
        Matcher matcher = TERM.matcher(term.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Term " + term + " is not in the form 1y2m3d");
        }
        LocalDate date = toLocal(baseDate).plusYears(part(matcher.group(1))).plusMonths(part(matcher.group(2)))
                .plusDays(part(matcher.group(3)));
        return toDate(date);
    }

    /** The start date plus the term. */
    public static Date getDateByTerm(String term, Date startDate) {
        return getDateByBaseDate4ymd(term, startDate);
    }

    /** The term from start to end; "0d" when end is not after start. */
    public static String callTermLargeEqualZore(Date startDate, Date endDate) {
        if (!endDate.after(startDate)) {
            return "0d";
        }
        return DateUtils.getDiff_ymd(startDate, endDate);
    }

    /** Calendar days from start to end. */
    public static int getDiffDays(Date startDate, Date endDate) {
        return DateUtils.getDiffDays(startDate, endDate);
    }

    /** Days of a year under the basis (365 for Actual_365, else 360). */
    public static int getBasis_YearDay(Date startDate, Date endDate, BasisEnum basis) {
        return basis == null ? BasisEnum.Actual_360.getYearDays() : basis.getYearDays();
    }

    /**
     * Moves a date that is not a working day: forward to the next working day, backward to the
     * previous one, ad_forward forward unless that leaves the month (then backward), ad_backward
     * backward unless that leaves the month (then forward); no_adjust keeps the date. Without
     * calendars the date is kept.
     */
    public static Date callAdjustSettleDate(DynamicObjectCollection workCalendars, Date date, AdjustMethodEnum method) {
        if (date == null || workCalendars == null || workCalendars.isEmpty() || method == AdjustMethodEnum.no_adjust
                || isWorkDay(workCalendars, toLocal(date))) {
            return date;
        }
        LocalDate day = toLocal(date);
        LocalDate next = step(workCalendars, day, 1);
        LocalDate previous = step(workCalendars, day, -1);
        LocalDate adjusted;
        switch (method) {
            case forward:
                adjusted = next;
                break;
            case backward:
                adjusted = previous;
                break;
            case ad_forward:
                adjusted = next.getMonth() == day.getMonth() ? next : previous;
                break;
            case ad_backward:
                adjusted = previous.getMonth() == day.getMonth() ? previous : next;
                break;
            default:
                adjusted = day;
        }
        return toDate(adjusted);
    }

    private static LocalDate step(DynamicObjectCollection calendars, LocalDate day, int direction) {
        LocalDate candidate = day.plusDays(direction);
        for (int i = 0; i < 366 && !isWorkDay(calendars, candidate); i++) {
            candidate = candidate.plusDays(direction);
        }
        return candidate;
    }

    private static boolean isWorkDay(DynamicObjectCollection calendars, LocalDate day) {
        for (DynamicObject row : calendars) {
            DynamicObject calendar = row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row;
            if (calendar != null && !isWorkDay(calendar, day)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isWorkDay(DynamicObject calendar, LocalDate day) {
        if (calendar.containsProperty("entryentity")) {
            for (DynamicObject entry : calendar.getDynamicObjectCollection("entryentity")) {
                Date listed = entry.getDate("date");
                if (listed != null && toLocal(listed).equals(day)) {
                    return entry.getBoolean("workday");
                }
            }
        }
        return day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    private static int part(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    private static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
