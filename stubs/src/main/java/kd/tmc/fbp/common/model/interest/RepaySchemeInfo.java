// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.model.interest;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.enums.RepaySchemeEnum;

/**
 * A settlement scheme: the cycle, the months and day of month it settles on (or every days
 * days for the day cycle), whether it settles at month end, and the offset day.
 */
public class RepaySchemeInfo {
    private RepaySchemeEnum repayScheme;
    private List<Integer> repayMonths = new ArrayList<>();
    private int repayDay;
    private int offetDay;
    private int days;
    private boolean repayMonthSettle;

    public RepaySchemeEnum getRepayScheme() {
        return repayScheme;
    }

    public void setRepayScheme(RepaySchemeEnum repayScheme) {
        this.repayScheme = repayScheme;
    }

    public List<Integer> getRepayMonths() {
        return repayMonths;
    }

    public void setRepayMonths(List<Integer> repayMonths) {
        this.repayMonths = repayMonths;
    }

    /** Day of month of a settlement, 0 when not set. */
    public int getRepayDay() {
        return repayDay;
    }

    public void setRepayDay(int repayDay) {
        this.repayDay = repayDay;
    }

    /** Days a settlement date is moved later by. */
    public int getOffetDay() {
        return offetDay;
    }

    public void setOffetDay(int offetDay) {
        this.offetDay = offetDay;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public boolean isRepayMonthSettle() {
        return repayMonthSettle;
    }

    public void setRepayMonthSettle(boolean repayMonthSettle) {
        this.repayMonthSettle = repayMonthSettle;
    }
}
