// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A date field with the earliest and latest date it accepts. */
public class DateEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    public DateEdit(String key) {
        super(key);
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    /** Whether a date lies within the accepted range (compared by day). */
    public boolean accepts(Date date) {
        if (date == null) {
            return true;
        }
        SimpleDateFormat byDay = new SimpleDateFormat("yyyyMMdd");
        String day = byDay.format(date);
        return (minDate == null || day.compareTo(byDay.format(minDate)) >= 0)
                && (maxDate == null || day.compareTo(byDay.format(maxDate)) <= 0);
    }
}
