// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.inst.interest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.BizBillInfo;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.IntCalRequest;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RateInfo;

/**
 * Simple interest: principal * rate / 100 * days / year days of the basis.
 * <p>
 * The period from the bill's begin date to its end date is cut wherever the rate changes or a
 * repayment that did not settle its own interest lowers the principal; every stretch becomes one
 * detail. The principal of a stretch is the loan amount less the repayments made on or before
 * the begin date, less the repayments inside the period that settled their own interest, less
 * the other repayments made by the stretch's start. Days are actual days (totalcallint) or days
 * by 30-day months (periodcallint); the head/tail rule adds the end day or drops the begin day.
 * Each detail is rounded half-up to the currency's precision and the total is their sum.
 */
public class SimpleIntCallStragety implements IIntCallStragety {

    private static final int DEFAULT_SCALE = 2;

    @Override
    public IntBillInfo callInt(IntCalRequest request) {
        BizBillInfo bill = request.getBizBill();
        IntBillInfo result = new IntBillInfo();
        result.setBeginDate(bill.getBeginDate());
        result.setEndDate(bill.getEndDate());
        result.setBizDate(bill.getEndDate());
        if (bill.getBeginDate() == null || bill.getEndDate() == null) {
            return result;
        }
        LocalDate begin = toLocal(bill.getBeginDate());
        LocalDate end = toLocal(bill.getEndDate());
        if (!end.isAfter(begin)) {
            return result;
        }
        List<RateInfo> rates = sortedRates(request);
        List<PlanCallResult> repays = sortedRepays(request);
        BigDecimal loan = bill.getLoanAmount() == null ? BigDecimal.ZERO : bill.getLoanAmount();

        // Principal that bears no interest in this period at all.
        BigDecimal basePrincipal = loan;
        TreeSet<LocalDate> cuts = new TreeSet<>();
        cuts.add(begin);
        cuts.add(end);
        for (PlanCallResult repay : repays) {
            LocalDate day = toLocal(repay.getBizDate());
            BigDecimal amount = nz(repay.getPrinciple());
            if (!day.isAfter(begin)) {
                basePrincipal = basePrincipal.subtract(amount);
            } else if (!day.isAfter(end)) {
                if (repay.isPayInt()) {
                    basePrincipal = basePrincipal.subtract(amount);
                } else if (day.isBefore(end)) {
                    cuts.add(day);
                }
            }
        }
        for (RateInfo rate : rates) {
            LocalDate day = toLocal(rate.getEffectiveDate());
            if (day.isAfter(begin) && day.isBefore(end)) {
                cuts.add(day);
            }
        }

        BasisEnum basis = bill.getBasis() == null ? BasisEnum.Actual_360 : bill.getBasis();
        int basisDays = basis.getYearDays();
        boolean byPeriod = bill.getIntCalMethod() == IntCalMethodEnum.periodcallint;
        IntHTRuleEnum htRule = bill.getHtRule() == null ? IntHTRuleEnum.headnotail : bill.getHtRule();
        int scale = scaleOf(bill);

        List<LocalDate> points = new ArrayList<>(cuts);
        BigDecimal total = BigDecimal.ZERO;
        StringJoiner remark = new StringJoiner("\n");
        int seq = 1;
        for (int i = 0; i + 1 < points.size(); i++) {
            LocalDate from = points.get(i);
            LocalDate to = points.get(i + 1);
            BigDecimal principal = basePrincipal;
            for (PlanCallResult repay : repays) {
                LocalDate day = toLocal(repay.getBizDate());
                if (!repay.isPayInt() && day.isAfter(begin) && !day.isAfter(from)) {
                    principal = principal.subtract(nz(repay.getPrinciple()));
                }
            }
            int days = byPeriod ? days360(from, to) : (int) ChronoUnit.DAYS.between(from, to);
            if (i == 0 && htRule == IntHTRuleEnum.noheadnotail) {
                days--;
            }
            if (i + 2 == points.size() && htRule == IntHTRuleEnum.headtail) {
                days++;
            }
            if (principal.signum() <= 0 || days <= 0) {
                continue;
            }
            BigDecimal rate = rateAt(rates, from);
            BigDecimal amount = principal.multiply(rate).multiply(BigDecimal.valueOf(days))
                    .divide(BigDecimal.valueOf(100L * basisDays), scale, RoundingMode.HALF_UP);
            IntBillDetailInfo detail = new IntBillDetailInfo();
            detail.setSeq(seq++);
            detail.setBeginDate(toDate(from));
            detail.setEndDate(toDate(to));
            detail.setDays(days);
            detail.setPrinciple(principal);
            detail.setRate(rate);
            detail.setBasisDay(basisDays);
            detail.setAmount(amount);
            result.getDetails().add(detail);
            total = total.add(amount);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            remark.add(format.format(detail.getBeginDate()) + "~" + format.format(detail.getEndDate()) + ": "
                    + principal.toPlainString() + " * " + rate.toPlainString() + "% * " + days + "/" + basisDays
                    + " = " + amount.toPlainString());
        }
        result.setAmount(total);
        result.setRemark(remark.toString());
        return result;
    }

    private static List<RateInfo> sortedRates(IntCalRequest request) {
        List<RateInfo> rates = new ArrayList<>();
        if (request.getRateList() != null) {
            for (RateInfo rate : request.getRateList()) {
                if (rate != null && rate.getEffectiveDate() != null) {
                    rates.add(rate);
                }
            }
        }
        rates.sort(Comparator.comparing(RateInfo::getEffectiveDate));
        return rates;
    }

    private static List<PlanCallResult> sortedRepays(IntCalRequest request) {
        List<PlanCallResult> repays = new ArrayList<>();
        if (request.getRepayList() != null) {
            for (PlanCallResult repay : request.getRepayList()) {
                if (repay != null && repay.getBizDate() != null) {
                    repays.add(repay);
                }
            }
        }
        repays.sort(Comparator.comparing(PlanCallResult::getBizDate));
        return repays;
    }

    /** The rate of the latest entry effective on or before the day; zero when none is. */
    private static BigDecimal rateAt(List<RateInfo> rates, LocalDate day) {
        BigDecimal rate = BigDecimal.ZERO;
        for (RateInfo info : rates) {
            if (!toLocal(info.getEffectiveDate()).isAfter(day)) {
                rate = nz(info.getRate());
            }
        }
        return rate;
    }

    /** Days from one date to another counting every month as 30 days. */
    private static int days360(LocalDate from, LocalDate to) {
        int d1 = Math.min(from.getDayOfMonth(), 30);
        int d2 = Math.min(to.getDayOfMonth(), 30);
        return (to.getYear() - from.getYear()) * 360 + (to.getMonthValue() - from.getMonthValue()) * 30 + d2 - d1;
    }

    /** The bill's scale, else the amount precision of its currency, else 2. */
    private static int scaleOf(BizBillInfo bill) {
        if (bill.getScale() >= 0) {
            return bill.getScale();
        }
        if (bill.getCurrencyId() != 0L) {
            DynamicObject currency = TmcDataServiceHelper.loadSingleFromCache(bill.getCurrencyId(), "bd_currency");
            if (currency != null && currency.containsProperty("amtprecision") && currency.get("amtprecision") != null) {
                return currency.getInt("amtprecision");
            }
        }
        return DEFAULT_SCALE;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
