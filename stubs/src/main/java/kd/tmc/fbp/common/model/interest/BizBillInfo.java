// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.RoundRuleEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;

/**
 * The bill an interest calculation runs for: principal, period and the calculation rules.
 * Defaults: head counted and tail not, actual days, half-up rounding, repayment at maturity.
 */
public class BizBillInfo {
    private BigDecimal loanAmount = BigDecimal.ZERO;
    private Date beginDate;
    private Date endDate;
    private BasisEnum basis;
    private IntCalMethodEnum intCalMethod = IntCalMethodEnum.totalcallint;
    private IntHTRuleEnum htRule = IntHTRuleEnum.headnotail;
    private RoundRuleEnum round = RoundRuleEnum.rounded;
    private RepaymentWayEnum repayWay = RepaymentWayEnum.dqhbdqhx;
    private SettleIntModeEnum settleIntMode;
    private long currencyId;
    private int scale = -1;
    private long intSchemeId;
    private int period;

    public BigDecimal getLoanAmount() {
        return loanAmount;
    }

    public void setLoanAmount(BigDecimal loanAmount) {
        this.loanAmount = loanAmount;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BasisEnum getBasis() {
        return basis;
    }

    public void setBasis(BasisEnum basis) {
        this.basis = basis;
    }

    public IntCalMethodEnum getIntCalMethod() {
        return intCalMethod;
    }

    public void setIntCalMethod(IntCalMethodEnum intCalMethod) {
        this.intCalMethod = intCalMethod;
    }

    public IntHTRuleEnum getHtRule() {
        return htRule;
    }

    public void setHtRule(IntHTRuleEnum htRule) {
        this.htRule = htRule;
    }

    public RoundRuleEnum getRound() {
        return round;
    }

    public void setRound(RoundRuleEnum round) {
        this.round = round;
    }

    public RepaymentWayEnum getRepayWay() {
        return repayWay;
    }

    public void setRepayWay(RepaymentWayEnum repayWay) {
        this.repayWay = repayWay;
    }


    public void setSettleIntMode(SettleIntModeEnum settleIntMode) {
        this.settleIntMode = settleIntMode;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    /** Decimal places of amounts; negative when the currency's precision applies. */
    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }


    public void setIntSchemeId(long intSchemeId) {
        this.intSchemeId = intSchemeId;
    }


    public void setPeriod(int period) {
        this.period = period;
    }
}
