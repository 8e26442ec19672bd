/*
 * Static helpers for the deposit module's deposit bills, release (redemption) bills, deposit
 * applications and deposit revenue bills. Interest and revenue-plan work goes to two shared
 * service instances. The other methods turn those results into entry rows and amounts, write bank
 * web-service replies back onto bills, and move application and deposit statuses when bills are
 * audited or reversed. Batch revenue rows are pushed, submitted and audited through operation
 * calls, and each row records its own success or failure. Form-side helpers set combo items,
 * captions, filters and pages to open, and the remaining methods are validators that return
 * messages or flags.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.InterestTypeEnum;
import kd.tmc.cim.common.enums.ReleaseTypeEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.service.deposit.DepositCalcIntService;
import kd.tmc.cim.common.service.deposit.DepositIntPlanService;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.enums.RateSignEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;

import org.apache.commons.lang3.tuple.Pair;

public class DepositHelper {
    /**
     * Upper bound of 10^13 enforced by validateIntMaxValue on the rate calcRealRate returns. A
     * value equal to the bound passes; only larger values throw.
     */
    public static final BigDecimal RATE_MAX = BigDecimal.valueOf(Math.pow(10, 13));
    private static final Log LOG = LogFactory.getLog(DepositHelper.class);
    /**
     * One service instance shared by every calcDepositBillInt overload and by
     * calcDepositBillIntForReport, so all interest results in this class come from the same
     * calculation code.
     */
    private static final DepositCalcIntService depositCalcIntService = new DepositCalcIntService();
    /**
     * Public shared instance behind both resetRevenueProjectEntry overloads; callers outside this
     * class can also use it directly.
     */
    public static final DepositIntPlanService depositIntPlanService = new DepositIntPlanService();

    /**
     * 计算存款单上的筹资利息
     *
     * @param releaseBill 解活单
     * @param isHuge      是否大额转让
     * @return IntBillInfos 利息计算结果
     */
    public static IntBillInfo calcDepositBillInt(DynamicObject releaseBill, boolean isHuge) {
       // Passes the release bill and the large-transfer flag straight to the service.
       // setReleaseBillValue and reCalInterest both call this with false.
       return depositCalcIntService.calcDepositBillInt(releaseBill,isHuge);
    }

    /**
     * 计算存款单上的筹资利息
     *
     * @param depositBill 存款单
     * @param beginDate   起息日
     * @param endDate     到期日/解活日
     * @return IntBillInfos 利息计算结果
     */
    public static IntBillInfo calcDepositBillInt(DynamicObject depositBill, Date beginDate, Date endDate) {
        // Interest for an explicit period on a deposit bill. reCalInterest uses it for transferee
        // releases, taking the deposit's intdate up to the release's redeemdate.
        return depositCalcIntService.calcDepositBillInt(depositBill,beginDate,endDate);
    }

    /**
     * 批量计算存款单上的筹资利息
     *
     * @param depositIds 存款单id集合
     * @param beginDate  起息日
     * @param endDate    到期日/解活日
     * @return Map key:存款单id,value:利息计算结果
     */
    public static Map<Long, IntBillInfo> calcDepositBillInt(List<Long> depositIds, Date beginDate,
                                                            Date endDate) {
        // Batch form of the period calculation; the returned map is keyed by deposit id as the
        // service builds it.
        return depositCalcIntService.calcDepositBillInt(depositIds, beginDate, endDate);
    }

    /**
     * 报表取数计算存款单利息,扣除已审核解活单的解活本金
     *
     * @param depositId 存款单id
     * @param beginDate 起息日
     * @param endDate   到期日/解活日
     * @return 利息计算结果
     */
    public static IntBillInfo calcDepositBillIntForReport(Long depositId, Date beginDate, Date endDate) {
        // The deposit is read through the cache with the full cim_deposit entity type, because the
        // service needs the bill itself and not only its id.
        DynamicObject depositBill = TmcDataServiceHelper.loadSingleFromCache(depositId, MetadataServiceHelper.getDataEntityType("cim_deposit"));
        // Only audited release bills that point at this deposit through finbillno count as
        // principal already repaid.
        QFilter filter = new QFilter("finbillno", QCP.equals, depositId)
                .and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
        // Online-channel releases also need bank status TS; releases on any other channel pass
        // without a bank status. The and call's return value is discarded, so the condition is
        // added to online itself.
        QFilter online = new QFilter("tradechannel", QCP.equals, TradeChannelEnum.ONLINE.getValue());
        online.and(new QFilter("bebankstatus", QCP.equals, BeBillStatusEnum.TS.getValue()));
        QFilter tradeChannel = online.or(new QFilter("tradechannel", QCP.not_equals, TradeChannelEnum.ONLINE.getValue()));
        filter.and(tradeChannel);
        // Releases dated after the report's end date are left out, so they do not reduce principal
        // inside the reported period.
        filter.and(new QFilter("redeemdate", "<=", endDate));
        DynamicObjectCollection releaseCols = QueryServiceHelper.query("cim_release", "finbillno,isrevenue,redeemdate,amount", filter.toArray());
        List<PlanCallResult> repayPlanList = new ArrayList<>(releaseCols.size());
        // Each release becomes one repayment point: its redeem date and amount reduce principal
        // from that day on. setPayInt(false) marks the point as principal only, with no interest
        // settled on it.
        for (DynamicObject releaseBill : releaseCols) {
            PlanCallResult info = new PlanCallResult();
            info.setBizDate(releaseBill.getDate("redeemdate"));
            info.setPrinciple(releaseBill.getBigDecimal("amount"));
            info.setPayInt(false);
            repayPlanList.add(info);
        }
        return depositCalcIntService.calcDepositBillIntForReport(depositBill, beginDate, endDate, repayPlanList);
    }

    /**
     * 解活单-存款利息详情列表,新增收益计算明细
     *
     * @param details
     */
    public static void addRevenueCalDetailEntry(DynamicObjectCollection intDetails, List<IntBillDetailInfo> details) {
        // The collection is cleared first, so each call replaces the rows instead of appending to
        // them. Null or empty details leave the entry empty.
        intDetails.clear();
        if (EmptyUtil.isEmpty(details)) {
            return;
        }
        for (IntBillDetailInfo detail : details) {
            // Field mapping: principal goes to efinamount, the rate to eplanrevenue, the basis
            // days to econvertdays and the interest amount to erevenueamount. setRevenueEntry
            // fills the same data into differently named fields.
            DynamicObject intDetail = intDetails.addNew();
            intDetail.set("estartdate", detail.getBeginDate());
            intDetail.set("eenddate", detail.getEndDate());
            intDetail.set("edays", detail.getDays());
            intDetail.set("efinamount", detail.getPrinciple());
            intDetail.set("eplanrevenue", detail.getRate());
            intDetail.set("econvertdays", detail.getBasisDay());
            intDetail.set("erevenueamount", detail.getAmount());
        }
    }

    /**
     * 查询不到关联的参考利率数据
     *
     * @return
     */
    private static KDBizException refferRateNotExistException() {
        // Built, not thrown, here. Both floating-rate setters throw it when the market data lookup
        // returns no reference rates for the period.
        String errorMsg = ResManager.loadKDString("请维护基础资料应用下的参考利率数据。",
                "DepositHelper_1", "tmc-cim-common", new Object[]{});
        return new KDBizException(errorMsg);
    }

    /**
     * 解活单中，是否需要取活期利率
     *
     * @param releaseType 解活单中解活类型
     * @param redeemDate  解活日
     * @param depositF7   存款单
     * @return
     */
    public static boolean judgeUseDemandRate(DynamicObject depositF7, String releaseType, Date redeemDate) {
        /**
         * 7天通知存款，需要取7天通知存款对应的活期利率
         * 一天通知存款，需要取1天通知存款对应的活期利率
         * 定期到期（到期日+宽限期内）
         * 根据定期计息逻辑sql case when a.redeemDate > a.expireDate then '1' else '0' end flag，
         * case结果为1取活期，结果为0取定期利率。
         */
        // 是否提前通知支取或凭证到期的7天通知存款
        boolean isNoticeTemporary = StringUtils.equals(ReleaseTypeEnum.temporary.getValue(), releaseType);
        // 是否提前解活
        boolean isFixInAdvance = StringUtils.equals(ReleaseTypeEnum.inadvance.getValue(), releaseType);
        // 定期到期解活且解活日晚于到期日
        boolean isFixAgreeOnAndExpire = false;
        // Only expiry-type releases compare dates, and only when the deposit has an expiry date. A
        // redeem date one day after expiry gives true; redemption on the expiry day itself gives
        // false.
        if (StringUtils.equals(ReleaseTypeEnum.expire.getValue(), releaseType)) {
            Date expireDate = depositF7.getDate("expiredate");
            if (EmptyUtil.isNoEmpty(expireDate)) {
                // redeemDate must be non-null on this path, because compareTo is called on it
                // directly.
                if (redeemDate.compareTo(expireDate) > 0) {
                    isFixAgreeOnAndExpire = true;
                }
            }
        }
        // Temporary and in-advance releases always use the demand rate; expiry releases use it
        // only when redeemed after the expiry date.
        return isNoticeTemporary || isFixInAdvance || isFixAgreeOnAndExpire;
    }

    /**
     * 获取期限或者宽限期转换为日期后的日期
     *
     * @param intDate        计息日
     * @param term           期限或宽限期
     * @param productFactory 产品要素表
     * @param workCalendars  工作日历
     * @return 该期限或宽限期转换为日期后的日期
     */
    public static Date getExpireDate(Date intDate, String term, DynamicObject productFactory, DynamicObjectCollection workCalendars) {
        // Null is returned when either the interest date or the term is missing, so callers must
        // allow for no expiry date.
        if (EmptyUtil.isAnyoneEmpty(intDate, term)) {
            return null;
        }
        // Without a product factory the term is only added to the date, with no business-day
        // adjustment and no use of workCalendars.
        if (EmptyUtil.isEmpty(productFactory)) {
            // 产品要素表未选择，产品要素分录为空
            return TermHelper.getDateByBaseDate4ymd(term, intDate);
        }

        // graceadjustrule must hold the exact name of an AdjustMethodEnum constant; valueOf throws
        // IllegalArgumentException on any other text. The raw term date is then moved according to
        // the given work calendars.
        String adjustRule = productFactory.getString("graceadjustrule");
        return TermHelper.callAdjustSettleDate(workCalendars, TermHelper.getDateByBaseDate4ymd(term, intDate), AdjustMethodEnum.valueOf(adjustRule));
    }

    /**
     * Converts a bank reply string to BigDecimal through a double, so precision is limited to what
     * a double holds; BigDecimal.valueOf uses the double's shortest string, so "3.25" becomes
     * 3.25. An empty string gives null, and non-numeric text throws NumberFormatException.
     */
    public static BigDecimal getBigDecima(String convert) {
        if (EmptyUtil.isNoEmpty(convert)) {
            double convertDouble = Double.parseDouble(convert);
            return BigDecimal.valueOf(convertDouble);
        }
        return null;
    }

    /**
     * 处理websevice调用结果
     *
     * @param details
     * @param depositBill
     * @param entityName 单据实体
     */
    public static void dealResponseResult(List<DepositDetail> details, DynamicObject depositBill, String entityName) {
        // Only the first detail is read, so details must not be empty. The bank reply is matched
        // to the bill through its sequence id.
        DepositDetail detail = details.get(0);
        // Fields are updated only when the reply's sequence id equals this bill's primary key as
        // text. Otherwise nothing changes, but the bill is still saved below.
        if (detail.getDetailSeqID().equals(depositBill.getPkValue().toString())) {
            // The bank status code is translated into the bill's own status value before it is
            // stored, and the reply message and submit time are recorded.
            BeBillStatusEnum status = BeServiceHelper.transferState(detail.getStatus());
            depositBill.set("bebankstatus", status.getValue());
            depositBill.set("returnmsg", detail.getStatusMsg());
            depositBill.set("submittime", new Date());
            // Entity writebacks run only when the translated status is TS. Other statuses update
            // just the bank status, message and time.
            if (BeBillStatusEnum.TS.getValue().equals(status.getValue())) {
                // Entity names outside these five cases skip the writeback and only get the status
                // fields saved.
                switch (entityName) {
                    case "cim_deposit":
                        writeBackDeposit(detail, depositBill);
                        break;
                    case "cim_release":
                    case "cim_noticerelease":
                        writeBackRelease(detail, depositBill);
                        break;
                    case "cim_noticedeposit":
                        writeBackNoticeDeposit(detail, depositBill);
                        break;
                    // For an application, the release bill is pushed and handled first; then the
                    // bank's notify id and request number are stored on the application.
                    case "cim_deposit_apply":
                        writeBackDepositApply(depositBill);
                        depositBill.set("notifyid", detail.getNotifyId());
                        depositBill.set("reqnbr", detail.getReqNbr());
                        break;
                }

            }
        }
        // One save covers every path, including a reply for another bill, so status fields set
        // above are persisted in the same step.
        SaveServiceHelper.save(new DynamicObject[]{depositBill});
    }

    /**
     * 回写定期存款单
     *
     * @param detail
     * @param depositBill
     */
    private static void writeBackDeposit(DepositDetail detail, DynamicObject depositBill) {
        // Bank dates come as yyyyMMdd strings. Each of interest date, expiry date and rate is
        // overwritten only when the reply carries a value.
        String repRateDate = detail.getRateDate();
        String repEndDate = detail.getEndDate();
        if (EmptyUtil.isNoEmpty(repRateDate)) {
            Date intDate = DateUtils.stringToDate(repRateDate, "yyyyMMdd");
            depositBill.set("intdate", intDate);
        }
        if (EmptyUtil.isNoEmpty(repEndDate)) {
            Date endDate = DateUtils.stringToDate(repEndDate, "yyyyMMdd");
            depositBill.set("expiredate", endDate);
        }
        String rate = detail.getRate();
        if (EmptyUtil.isNoEmpty(rate)) {
            depositBill.set("interestrate", getBigDecima(rate));
        }
        // The renewal type is mapped from the bank's next-deposit code. Unlike the notice-deposit
        // writeback, finaccount is set even when the reply has no account number.
        depositBill.set("expireredeposit", ExpireRedepositTypeEnum.getValueByEbStatus(detail.getNextDepositType()));
        depositBill.set("finaccount", detail.getFixedAccNo());
        // Updates the linked application's status and amounts as an audit, not a reversal, before
        // the request number is stored.
        writeBackDepositApply(new DynamicObject[]{depositBill}, false);
        depositBill.set("reqnbr", detail.getReqNbr());
    }

    /**
     * 回写解活处理单
     *
     * @param detail
     * @param depositBill
     */
    private static void writeBackRelease(DepositDetail detail, DynamicObject depositBill) {
        // The bank's end date replaces redeemdate only when present; realrevenue is replaced only
        // when the interest string parses to a value.
        String repEndDate = detail.getEndDate();
        if (EmptyUtil.isNoEmpty(repEndDate)) {
            depositBill.set("redeemdate", DateUtils.stringToDate(repEndDate, "yyyyMMdd"));
        }
        BigDecimal realRevenue = getBigDecima(detail.getFixActInt());
        if (EmptyUtil.isNoEmpty(realRevenue)) {
            depositBill.set("realrevenue", realRevenue);
        }

        //还原对应同流水的存款单信息
        //通知存款约定解活且非自动提款时，不回写存款单
        String investType = Optional.ofNullable(depositBill.getDynamicObject("investvarieties")).map(r -> r.getString("investtype")).orElse("");
        if (InvestTypeEnum.isNotice(investType) && ReleaseTypeEnum.isAgreeon(depositBill.getString("releasetype")) && !depositBill.getBoolean("isautodraw")) {
            return;
        }
        // finbillno must reference a deposit here. The deposit is loaded fresh, given this
        // release's amount and date, and saved on its own, apart from the release bill.
        Object depositId = depositBill.getDynamicObject("finbillno").getPkValue();
        DynamicObject deposit = TmcDataServiceHelper.loadSingle(depositId, "cim_deposit");
        setSrcDepositBillValues(deposit, depositBill);
        SaveServiceHelper.save(new DynamicObject[]{deposit});
    }

    /**
     * 回写内部通知存款单
     */
    private static void writeBackNoticeDeposit(DepositDetail detail, DynamicObject depositBill) {
        // Interest date, rate and fixed account number are each overwritten only when the reply
        // carries them, so empty fields keep what the bill already holds.
        String repRateDate = detail.getRateDate();
        if (EmptyUtil.isNoEmpty(repRateDate)) {
            Date intDate = DateUtils.stringToDate(repRateDate, "yyyyMMdd");
            depositBill.set("intdate", intDate);
        }
        String rate = detail.getRate();
        if (EmptyUtil.isNoEmpty(rate)) {
            depositBill.set("interestrate", getBigDecima(rate));
        }

        String fixedAccNo = detail.getFixedAccNo();
        if (EmptyUtil.isNoEmpty(fixedAccNo)) {
            depositBill.set("finaccount", fixedAccNo);
        }

        // Application status is moved as for an audit, then the bank's request number and notify
        // id are kept on the notice deposit.
        writeBackDepositApply(new DynamicObject[]{depositBill}, false);
        depositBill.set("reqnbr", detail.getReqNbr());
        depositBill.set("notifyid", detail.getNotifyId());
    }


    /**
     * 获取银行类别id
     *
     * @param depositBill
     * @return
     */
    public static Long getBankCateId(DynamicObject depositBill, String entityName) {
        // The account that names the bank depends on the entity: the settlement account for
        // deposits, the fixed account reference for releases. Other entity names find no account.
        DynamicObject bankAcct = null;
        switch (entityName) {
            case "cim_deposit":
            case "cim_noticedeposit":
                bankAcct = depositBill.getDynamicObject("settleaccount");
                break;
            case "cim_release":
            case "cim_noticerelease":
                bankAcct = depositBill.getDynamicObject("finaccountf7");
                break;
            default:
                break;
        }

        // 0 is returned when there is no account or the account has no bank.
        long bankCateId = 0;
        if (bankAcct == null) {
            return bankCateId;
        }
        DynamicObject bank = bankAcct.getDynamicObject("bank");
        if (EmptyUtil.isNoEmpty(bank)) {
            // The bank is reloaded with only bank_cate selected, using the bank's own entity type,
            // so the category is read from stored data. bank_cate must be filled or the next line
            // throws.
            bank = BusinessDataServiceHelper.loadSingle(bank.getPkValue(), bank.getDynamicObjectType().getName(), "bank_cate");
            bankCateId = bank.getDynamicObject("bank_cate").getLong("id");
        }
        return bankCateId;
    }

    /**
     * 设置数据模型中当前组织的本位币
     *
     * @param model 数据模型
     */
    public static void setBaseCurrency(IDataModel model) {
        // Does nothing when no org is set. Otherwise the currency field is set to baseCurrencyID
        // from the org's base accounting info.
        Optional.ofNullable((DynamicObject) model.getValue("org")).map(r -> r.getLong("id")).ifPresent(orgId -> {
            model.setValue("currency", BaseDataServiceHelper.getBaseAccountingInfo(orgId).get("baseCurrencyID"));
        });
    }

    /**
     * 解活后回写原存款单字段值
     *
     * @param depositBill
     * @param releaseBill
     */
    public static void setSrcDepositBillValues(DynamicObject depositBill, DynamicObject releaseBill) {
        // Changes the deposit in memory only; callers such as writeBackRelease save it. The
        // release's redeem date becomes the deposit's last redeem date.
        Date redeemDate = releaseBill.getDate("redeemdate");
        depositBill.set("lastredeemdate", redeemDate);
        // Partly-redeemed status is set first and replaced below only when nothing remains.
        // Example: amount 1000, already redeemed 300, release 200 gives redeemed 500, remaining
        // 500 and partial status.
        depositBill.set("bizstatus", FinServiceStatusEnum.subscribe_part.getValue());
        BigDecimal redeemAmount = depositBill.getBigDecimal("redeemamount").add(releaseBill.getBigDecimal("amount"));
        depositBill.set("redeemamount", redeemAmount);
        BigDecimal finAmount = depositBill.getBigDecimal("amount");
        // A release of 800 in the example would bring redeemed to 1100, over the amount of 1000,
        // and this exception stops the writeback.
        if (redeemAmount.compareTo(finAmount) > 0) {
            throw new KDBizException(ResManager.loadKDString("解活金额超过了存款金额，请检查。",
                    "DepositHelper_0", "tmc-cim-common", new Object[]{}));
        }
        BigDecimal surplusAmount = finAmount.subtract(redeemAmount);
        depositBill.set("surplusamount", surplusAmount);
        boolean isRevenue = releaseBill.getBoolean("isrevenue");
        // With nothing left, the deposit is finished, or finished without revenue when the release
        // paid none. A clear date is recorded only when revenue was paid.
        if (BigDecimal.ZERO.compareTo(surplusAmount) == 0) {
            String bizStat = isRevenue ? FinServiceStatusEnum.subscribe_end.getValue() : FinServiceStatusEnum.subscribe_norevenue.getValue();
            depositBill.set("bizstatus", bizStat);
            Date clearDate = isRevenue ? redeemDate : null;
            depositBill.set("cleardate", clearDate);
        }
        // 支付了实际收益的解活单，审核其关联的收益单
        if (isRevenue && EmptyUtil.isNoEmpty(releaseBill.getBigDecimal("realrevenue"))) {
            // Revenue bills are found through their srcreleaseid link to this release.
            // fromReleaseAudit is set on the option so the audit can tell it was started by a
            // release.
            List<Object> revenueIds = QueryServiceHelper.queryPrimaryKeys("cim_dptrevenue",
                    new QFilter[]{new QFilter("srcreleaseid", QCP.equals, releaseBill.getPkValue())}, "", -1);
            OperateOption option = OperateOption.create();
            option.setVariableValue("fromReleaseAudit", "true");
            // The audit target is ifm_dptrevenue for deposits whose entity name starts with ifm,
            // and cim_dptrevenue otherwise.
            String dtpRevenueName = depositBill.getDynamicObjectType().getName().startsWith("ifm") ? "ifm_dptrevenue" : "cim_dptrevenue";
            TmcOperateServiceHelper.execOperate("audit", dtpRevenueName, revenueIds.toArray(), option);
        }
        // 重新计算收益计划
        resetRevenueProjectEntry(depositBill);
    }

    /**
     * 自动计算结束日期,起始日期+期限
     *
     * @param startDate 起始日期
     * @param term      期限
     * @return 结束日期
     */
    public static Date calEndDate(Date startDate, String term) {
        // The term is a whole number of months. Text that is not an integer throws
        // NumberFormatException, and a missing date or term returns null.
        if (EmptyUtil.isAnyoneEmpty(startDate, term)) {
            return null;
        }
        Calendar temp = Calendar.getInstance();
        temp.setTime(startDate);
        // Calendar.add caps the day at the end of a shorter month: the 31st of January plus term
        // "1" gives the last day of February.
        temp.add(Calendar.MONTH, Integer.parseInt(term));
        return temp.getTime();
    }

    /**
     * 自动计算开始日期,结束日期-期限
     *
     * @param endDate 结束日期
     * @param term    期限
     * @return 开始日期
     */
    public static Date calStartDate(Date endDate, String term) {
        // Subtracts the term in months using the default-time-zone Calendar. Because of month-end
        // capping this is not always the inverse of calEndDate: the 31st of March minus one month
        // gives the end of February, and adding one month to that lands on the 28th or 29th of
        // March.
        if (EmptyUtil.isAnyoneEmpty(endDate, term)) {
            return null;
        }
        Calendar temp = Calendar.getInstance();
        temp.setTime(endDate);
        temp.add(Calendar.MONTH, -Integer.parseInt(term));
        return temp.getTime();
    }

    /**
     * @param apply 存款申请
     * @return 需要推送的解活单
     */
    public static String getReleaseEntityName(DynamicObject apply) {
        // investvarieties must be set on the application here; getDepositEntityName, by contrast,
        // treats a missing one as a fixed deposit.
        DynamicObject investVarieties = apply.getDynamicObject("investvarieties");
        String investType = investVarieties.getString("investtype");
        if (InvestTypeEnum.notice.getValue().equals(investType)) {
            return "cim_noticerelease";
        }
        return "cim_release";
    }

    /**
     * 根据投资品种返回对应存款
     *
     * @param apply 存款申请
     * @return 存款实体
     */
    public static String getDepositEntityName(DynamicObject apply) {
        // A missing investment variety gives an empty type and so falls through to cim_deposit.
        DynamicObject investVarieties = apply.getDynamicObject("investvarieties");
        String investType = "";
        if (EmptyUtil.isNoEmpty(investVarieties)) {
            investType = investVarieties.getString("investtype");
        }
        if (InvestTypeEnum.notice.getValue().equals(investType)) {
            return "cim_noticedeposit";
        }
        return "cim_deposit";
    }

    /**
     * 跳转到指定公用单据操作页面
     *
     * @param pkid
     * @param formView 当前表单视图
     */
    public static void showBillForm(Object pkid, IFormView formView, String entityName) {
        // Opens the bill read-only in a new main tab of the current view.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(pkid);
        parameter.setFormId(entityName);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.VIEW);
        formView.showForm(parameter);
    }

    /**
     * 跳转到指定公用单据列表
     *
     * @param collectId
     * @param formView 当前表单视图
     */
    public static void showBillListForm(Long[] collectId, IFormView formView, String entityName) {
        // The list is limited to the given ids through its list filter; clearSubmitTime is passed
        // as a custom parameter for the opened list to read.
        QFilter qFilter = new QFilter("id", "in", collectId);
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entityName, true, 0, false);
        parameter.getListFilterParameter().getQFilters().add(qFilter);
        parameter.getCustomParams().put("clearSubmitTime", "true");
        formView.showForm(parameter);
    }

    /**
     * 是否是结算中心的单据
     *
     * @param depositBill 存款业务处理单
     * @return boolean
     */
    public static boolean isSettleCenterBill(DynamicObject depositBill) {
        // Bills with no financial institution are never treated as settlement-center bills.
        DynamicObject finOrgInfo = depositBill.getDynamicObject("finorginfo");
        if (EmptyUtil.isEmpty(finOrgInfo)) {
            return false;
        }
        // The institution is re-read from cache because the reference on the bill is used only for
        // its key; its finorgtype must be filled.
        finOrgInfo = BusinessDataServiceHelper.loadSingleFromCache(finOrgInfo.getPkValue(), "bd_finorginfo");
        return StringUtils.equals(finOrgInfo.getDynamicObject("finorgtype").getString("type"), FinOrgTypeEnum.CLEARINGHOUSE.getValue());
    }

    /**
     * 根据电子回单流水号自动匹配付款单，对未生单的电子回单源单进行匹配
     *
     * @param bankCheckFlags 电子回单流水号
     * @param isPay          是否对公支出
     */
    public static void matchPayBillByBankCheckFlag(Set<String> bankCheckFlags, boolean isPay) {
        // isPay chooses whether matching runs on outgoing or incoming e-receipts. Null or empty
        // flag sets return before any query.
        String detailEntity = isPay ? "bei_intelpay" : "bei_intelrec";
        if (EmptyUtil.isEmpty(bankCheckFlags)) {
            return;
        }
        // Empty flags are dropped so the in-filter only holds real receipt serial numbers.
        List<String> bks = bankCheckFlags.stream().filter(s -> EmptyUtil.isNoEmpty(s)).collect(Collectors.toList());
        // Only transaction details whose datasource is fromifm are matched.
        QFilter detailQF = new QFilter("datasource", "=", "fromifm");
        detailQF.and(new QFilter("bankcheckflag", QCP.in, bks));
        DynamicObjectCollection details = QueryServiceHelper.query("ifm_transdetail", "id", detailQF.toArray());
        if (details == null) {
            return;
        }
        Object[] detailids = details.stream().map(o -> o.getLong("id")).toArray();
        // Matching runs once on a thread pool with the caller's request context, so this method
        // returns before it ends. execOperateWithoutThrow keeps a matching failure from reaching
        // the caller.
        ThreadPools.executeOnceIncludeRequestContext("matchbillintelpay",
                () -> TmcOperateServiceHelper.execOperateWithoutThrow("matchbill", detailEntity, detailids, OperateOption.create()));
    }

    /**
     * 存款业务处理单、解活处理单、存款收益单校验
     *
     * @param data          单个业务实体
     * @return
     */
    public static String validateSettleBill(DynamicObject data, String operateName) {
        // Returns an empty string when the bill has no institution, when the institution is not a
        // settlement center, or when the entity is not listed. Otherwise it returns a message
        // telling the user which internal list to use, with operateName put in at %s.
        String entityName = data.getDynamicObjectType().getName();
        DynamicObject finOrgInfo = data.getDynamicObject("finorginfo");
        if (EmptyUtil.isEmpty(finOrgInfo)) {
            return "";
        }
        String errorMsg = "";
        if (isSettleCenterBill(data)) {
            //所属机构不能为结算中心
            if (StringUtils.equals("cim_deposit", entityName)) {
                errorMsg = ResManager.loadKDString("该存款业务处理单的存款机构为结算中心，%s失败，请在内部定期存款列表进行操作。",
                        "DepositHelper_3", "tmc-cim-common", new Object[]{operateName});
            } else if (StringUtils.equals("cim_noticedeposit", entityName)) {
                errorMsg = ResManager.loadKDString("该存款业务处理单的存款机构为结算中心，%s失败，请在内部通知存款列表进行操作。",
                        "DepositHelper_4", "tmc-cim-common", new Object[]{operateName});
            } else if (StringUtils.equals("cim_release", entityName)) {
                errorMsg = ResManager.loadKDString("该存款解活处理单的存款机构为结算中心，%s失败，请在内部定期存款解活处理列表进行操作。",
                        "DepositHelper_5", "tmc-cim-common", new Object[]{operateName});
            } else if (StringUtils.equals("cim_noticerelease", entityName)) {
                errorMsg = ResManager.loadKDString("该存款解活处理单的存款机构为结算中心，%s失败，请在内部通知存款解活处理列表进行操作。",
                        "DepositHelper_6", "tmc-cim-common", new Object[]{operateName});
            } else if (StringUtils.equals("cim_deposit_apply", entityName)) {
                // The application message has no placeholder, so operateName is not used for
                // cim_deposit_apply.
                errorMsg = ResManager.loadKDString("存款机构为结算中心的申请单不允许存款登记，请提交结算中心受理。",
                        "DepositHelper_7", "tmc-cim-common", new Object[]{});
            }else if (StringUtils.equals("cim_dptrevenue", entityName)) {
                errorMsg = ResManager.loadKDString("该存款收益单的存款机构为结算中心，%s失败，请在内部存款收益单列表进行操作。",
                        "DepositHelper_12", "tmc-cim-common", new Object[]{operateName});
            }
        }
        return errorMsg;
    }

    /**
     * 浮动利率取用参考利率
     *
     * @param bill 解活单
     */
    public static void setDepositRateWhenFloat(DynamicObject bill) {
        // bill is a release; finbillno is its deposit. Without a deposit, or for a non-floating
        // deposit, the release rate is left as it is.
        DynamicObject depositBill = bill.getDynamicObject("finbillno");
        if (EmptyUtil.isEmpty(depositBill)) {
            return;
        }

        String intertestType = depositBill.getString("interesttype");
        if (StringUtils.equals(InterestTypeEnum.FLOAT.getValue(), intertestType)) {
            // A floating deposit with no reference rate number also leaves the release rate
            // unchanged, without error.
            String referRateNumber = Optional.ofNullable(depositBill.getDynamicObject("referencerate")).map(r -> r.getString("number")).orElse("");
            if (EmptyUtil.isEmpty(referRateNumber)) {
                return;
            }
            Date intStartDate = depositBill.getDate("intdate");
            Date redeemDate = bill.getDate("redeemdate");
            // 参考利率
            Map<Date, BigDecimal> rateDateVal = MarketDataServiceHelper.referRate(referRateNumber, intStartDate, redeemDate);
            if (CollectionUtils.isEmpty(rateDateVal)) {
                throw refferRateNotExistException();
            }
            // 利率增减符
            String rateSign = depositBill.getString("ratesign");
            // 利率浮动点
            BigDecimal rateFloatPoint = depositBill.getBigDecimal("ratefloatpoint");
            // The float point is divided by 100 at scale 6, rounding half up: 25 becomes 0.250000,
            // and a SUBTRACT sign makes it -0.250000.
            BigDecimal rateFloat = rateFloatPoint.divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP);
            if (RateSignEnum.SUBTRACT.getValue().equals(rateSign)) {
                rateFloat = rateFloat.negate();
            }
            // Depends on referRate returning a TreeMap; lastEntry is then the rate with the latest
            // date. Example: latest rate 1.75 plus 0.250000 sets 2.000000 on the release.
            Object rate = ((TreeMap) rateDateVal).lastEntry().getValue();
            bill.set("interestrate", ((BigDecimal) rate).add(rateFloat));
        }
    }

    /**
     * 设置解活单上的收益、合计金额与重存金额
     *
     * @param releaseBill 解活单
     */
    public static void setReleaseBillValue(DynamicObject releaseBill) {
        // Interest is worked out from the release bill with the large-transfer flag off, and its
        // detail rows replace the release's entrys.
        BigDecimal releaseAmt = releaseBill.getBigDecimal("amount");
        IntBillInfo intBillInfo = calcDepositBillInt(releaseBill, false);
        addRevenueCalDetailEntry(releaseBill.getDynamicObjectCollection("entrys"), intBillInfo.getDetails());
        // Interest is rounded half up to the currency's amount precision: 123.456 with precision 2
        // becomes 123.46. The currency must be set.
        BigDecimal rateAmt = intBillInfo.getAmount().setScale(releaseBill.getDynamicObject("currency").getInt("amtprecision"), RoundingMode.HALF_UP);
        releaseBill.set("predictinstamt", rateAmt);
        releaseBill.set("realrevenue", rateAmt);
        // Total is principal plus interest, and predicted and real revenue both get the rounded
        // interest. Example: 10000 and 123.46 give 10123.46.
        releaseBill.set("totalamount", releaseAmt.add(rateAmt));
        // The redeposit defaults to principal only, and becomes the total when renewal includes
        // interest. Unlike setRedepositAmount, other renewal types keep the principal here rather
        // than zero.
        BigDecimal redepositAmt = releaseAmt;
        if (StringUtils.equals(ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue(), releaseBill.getString("expireredeposit"))) {
            redepositAmt = releaseBill.getBigDecimal("totalamount");
        }
        releaseBill.set("redepositamount", redepositAmt);
    }

    /**
     * 删除不需要的过滤条件
     *
     * @param args        过滤容器初始化参数
     * @param billFormId  单据标识
     */
    public static void removeSpareFilter(FilterContainerInitArgs args,String billFormId){
        // The bank status and submit time filters are always removed from the common filters.
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        List<String> removeFeilds = new ArrayList<>(4);
        removeFeilds.add("bebankstatus");
        removeFeilds.add("submittime");
        // ifm单据需要根据结算中心进行过滤
        if (!billFormId.startsWith("ifm")) {
            removeFeilds.add("finorginfo.name");
        }
        commonFilterColumns.removeIf(v -> removeFeilds.contains(v.getFieldName()));
        // The institution-name fast filter is removed for every form.
        args.getFastFilterColumns().removeIf(v -> StringUtils.equalsAny(v.getFieldName(),"finorginfo.name"));
    }

    /**
     * 保存前设置存款单上的默认值
     *
     * @param depositBill 存款单
     */
    public static void setDepositBillValues(DynamicObject depositBill) {
        // The remaining amount is reset to the full deposit amount before saving, as nothing has
        // been redeemed yet.
        depositBill.set("surplusamount", depositBill.getBigDecimal("amount"));
        // Interest and expiry dates are cut to the start of the day before the bill type is set
        // and the plan is rebuilt, so the plan is built from day-only dates.
        Date startDate = DateUtils.truncateDate(depositBill.getDate("intdate"));
        depositBill.set("intdate", startDate);
        Date endDate = DateUtils.truncateDate(depositBill.getDate("expiredate"));
        depositBill.set("expiredate", endDate);
        setDepositBillType(depositBill);
        //重新计算收益计划
        resetRevenueProjectEntry(depositBill);
    }

    /**
     * 判断存款单是否存在未审核的重存单
     *
     * @param depositBillNo 存款单号
     * @return true：存在，false：不存在
     */
    public static boolean isExistsRedepositBill(String depositBillNo) {
        // True when any cim_deposit that is not yet audited names this bill number as its source
        // deposit number.
        QFilter qFilter = new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue());
        qFilter.and(new QFilter("srcdepositno", QCP.equals, depositBillNo));

        return QueryServiceHelper.exists("cim_deposit", new QFilter[]{qFilter});
    }

    /**
     * 当前单据是否生成了未审核的解活单
     *
     * @param curEntity    当前实体
     * @param curPkId      当前单据主键
     * @param targetEntity 目标单据实体
     * @return
     */
    public static boolean isExistsReleaseBill(String curEntity, Object curPkId, String targetEntity) {
        // Looks up release bills pushed from this bill through BOTP links and reports true only
        // when at least one of them is unaudited. A bill with no links gives false.
        Long[] targetBillIds = TmcBotpHelper.getTargetBillIds(curEntity, curPkId, targetEntity);
        if (EmptyUtil.isNoEmpty(targetBillIds)) {
            QFilter releaseFilter = new QFilter("id", QCP.in, targetBillIds);
            releaseFilter.and("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue());
            return QueryServiceHelper.exists(targetEntity, new QFilter[]{releaseFilter});
        }
        return false;
    }


    /**
     * Maps each deposit entity to its release entity; unknown names fall back to cim_release.
     */
    public static String getTargetEntity(String curEntity) {
        String targetEntity = "";
        switch (curEntity) {
            case "cim_deposit":
                targetEntity = "cim_release";
                break;
            case "ifm_deposit":
                targetEntity = "ifm_release";
                break;
            case "cim_noticedeposit":
                targetEntity = "cim_noticerelease";
                break;
            case "ifm_notice_deposit":
                targetEntity = "ifm_notice_release";
                break;

            default:
                targetEntity = "cim_release";
                break;
        }
        return targetEntity;
    }


    /**
     * Inverse of getTargetEntity; unknown release entities fall back to cim_deposit.
     */
    public static String getUpstreamEntity(String releaseEntity) {
        String upstreamEntity;
        switch (releaseEntity) {
            case "cim_release":
                upstreamEntity = "cim_deposit";
                break;
            case "cim_noticerelease":
                upstreamEntity = "cim_noticedeposit";
                break;

            case "ifm_release":
                upstreamEntity = "ifm_deposit";
                break;
            case "ifm_notice_release":
                upstreamEntity = "ifm_notice_deposit";
                break;
            default:
                upstreamEntity = "cim_deposit";
                break;
        }
        return upstreamEntity;
    }

    /**
     * 原存款单是否生成了未审核的解活单
     *
     * @param depositBill 存款业务处理单
     * @return
     */
    public static boolean isExistsReleaseBill(DynamicObject depositBill) {
        // For a redeposit bill, the source deposit is found by bill number within the same entity
        // type, and only the first match is checked for unaudited releases. Bills with no source
        // number give false.
        String srcBillNo = depositBill.getString("srcdepositno");
        if (EmptyUtil.isNoEmpty(srcBillNo)) {
            String curEntity = depositBill.getDataEntityType().getName();
            List<Object> srcBillIds = QueryServiceHelper.queryPrimaryKeys(curEntity,
                    new QFilter[]{new QFilter("billno", QCP.equals, srcBillNo)}, "", -1);
            if (EmptyUtil.isEmpty(srcBillIds)) {
                return false;
            }
            String targetEntity = getTargetEntity(curEntity);
            return isExistsReleaseBill(curEntity, srcBillIds.get(0), targetEntity);
        }
        return false;
    }

    /**
     * 重存单生单更新原协定存款单的状态
     *
     * @param dataEntities 存款业务处理单
     */
    public static void updateSrcAgreeDepositBill(DynamicObject[] dataEntities, String status) {
        // Only redeposit-generated bills are taken, and their source numbers select
        // cim_agreement_deposit bills whose status is set to the given value. update writes the
        // loaded status field back.
        List<String> srcBillList = Arrays.stream(dataEntities).filter(r -> r.getBoolean("isredepositgenerate"))
                .map(r -> r.getString("srcdepositno")).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(srcBillList)) {
            QFilter qFilter = new QFilter("billno", QCP.in, srcBillList);
            DynamicObject[] srcBills = TmcDataServiceHelper.load("cim_agreement_deposit", "status", new QFilter[]{qFilter});
            for (DynamicObject srcBill : srcBills) {
                srcBill.set("status", status);
            }
            SaveServiceHelper.update(srcBills);
        }
    }

    /**
     * 非重存生成的存款单更新来源存款申请单的状态
     *
     * @param dataEntities 存款业务处理单
     */
    public static void updateSrcDepositApply(DynamicObject[] dataEntities, boolean isAudit) {
        // Only bills with an application that were not generated by redeposit take part. Their
        // applications become handled on audit and handling otherwise; no amounts are counted
        // here, unlike writeBackDepositApply.
        List<Object> srcBillIds = Arrays.stream(dataEntities).filter(r -> EmptyUtil.isNoEmpty(r.getDynamicObject("apply")))
                .filter(r -> !r.getBoolean("isredepositgenerate"))
                .map(r -> (DynamicObject) r.getDynamicObject("apply"))
                .map(DataEntityBase::getPkValue).collect(Collectors.toList());

        if (EmptyUtil.isEmpty(srcBillIds)) {
            return;
        }
        QFilter qFilter = new QFilter("id", QCP.in, srcBillIds);
        DynamicObject[] srcBills = TmcDataServiceHelper.load("cim_deposit_apply", "applystatus", new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(srcBills)) {
            return;
        }
        for (DynamicObject srcBill : srcBills) {
            srcBill.set("applystatus", isAudit ? DepositApplyStatusEnum.HANDLED.getValue() : DepositApplyStatusEnum.HANDING.getValue());
        }
        SaveServiceHelper.update(srcBills);
    }

    /**
     * 验证重存单的原存款单号是否已经生成过重存单，防止一张原存单号生成多张重存单的情况
     *
     * @param deposit 重存单
     * @return 是否通过验证
     */
    public static boolean validateRedeposit(DynamicObject deposit) {
        // A null bill or one without a source number always passes. Otherwise it fails when
        // another bill of the same entity, with a different id, already names the same source
        // deposit number.
        if (EmptyUtil.isEmpty(deposit)) {
            return true;
        }
        String srcDepositNo = deposit.getString("srcdepositno");
        if (EmptyUtil.isEmpty(srcDepositNo)) {
            return true;
        }
        String entityName = deposit.getDataEntityType().getName();
        return !TmcDataServiceHelper.exists(entityName, new QFilter[]{
                new QFilter("srcdepositno", QCP.equals, srcDepositNo),
                new QFilter("id", "!=", deposit.getPkValue())
        });
    }


    /**
     * 自动转存的重存日，根据提前通知天数在起息日上加相应天数，
     * 返回null表示不需要设置
     *
     * @param depositBill 存款单
     * @return 重存日
     */
    public static Date getAutoReDepositDate(DynamicObject depositBill) {
        // Only notice days "01" and "07" give a date: interest date plus one or seven days. Any
        // other value, or no interest date, returns null, meaning nothing to set.
        String preNoticeDay = depositBill.getString("prenoticeday");
        Date intDate = depositBill.getDate("intdate");
        if (null == intDate) {
            return null;
        }
        if (StringUtils.equals(preNoticeDay, "01")) {
            return DateUtils.getNextDay(intDate, 1);
        } else if (StringUtils.equals(preNoticeDay, "07")) {
            return DateUtils.getNextDay(intDate, 7);
        }
        return null;
    }

    /**
     * 是否为内部通知存款单
     *
     * @param depositBill 存款业务处理单
     * @return true/false
     */
    public static boolean isNoticeDeposit(DynamicObject depositBill) {
        // The variety is reloaded from cache by its own entity type, so the investment type is
        // read even when the bill's reference lacks it.
        if (null == depositBill) {
            return false;
        }
        DynamicObject investVarieties = depositBill.getDynamicObject("investvarieties");
        if (null == investVarieties) {
            return false;
        }
        investVarieties = TmcDataServiceHelper.loadSingleFromCache(investVarieties.getPkValue(), investVarieties.getDynamicObjectType().getName());
        return StringUtils.equals(investVarieties.getString("investtype"), InvestTypeEnum.notice.getValue());
    }

    /**
     * 处理存款业务申请单的状态
     *
     * @param depositBills 定期存款登记单
     * @param unAudit      是否是反审核
     */
    public static void writeBackDepositApply(DynamicObject[] depositBills, boolean unAudit) {
        // Redeposit (SUBSIST) applications are handled first by dealRedepositScene, then
        // DEPOSIT-type applications get statuses and amounts. applytype is read from the apply
        // reference held on each bill.
        if (EmptyUtil.isEmpty(depositBills)) {
            return;
        }
        dealRedepositScene(depositBills, unAudit);
        Set<Long> applyIdSet = Arrays.stream(depositBills).filter(r -> EmptyUtil.isNoEmpty(r.getDynamicObject("apply")))
                .map(r -> (DynamicObject) r.getDynamicObject("apply"))
                .filter(r -> DepositApplyTypeEnum.DEPOSIT.getValue().equals(r.getString("applytype")))
                .map(r -> r.getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(applyIdSet)) {
            return;
        }
        // Audited cim_deposit amounts are summed per application, because one application can be
        // served by several deposit bills.
        QFilter qFilter = new QFilter("apply", QCP.in, applyIdSet);
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        //已审核的存款单
        DynamicObjectCollection existDepositCols = QueryServiceHelper.query("cim_deposit", "apply,amount", new QFilter[]{qFilter}, "");
        //一个存款申请单可以关联多个存款单
        Map<Long, BigDecimal> apply2AmtMap = existDepositCols.stream()
                .collect(Collectors.groupingBy(r -> r.getLong("apply"),
                        Collectors.mapping(r -> r.getBigDecimal("amount"), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
        LOG.info("查询到已审核的存款单apply2AmtMap：{}", apply2AmtMap);

        DynamicObject[] applyArr = TmcDataServiceHelper.load("cim_deposit_apply", "id,applystatus,lastamount,addamount,amount", new QFilter[]{new QFilter("id", QCP.in, applyIdSet)});
        for (DynamicObject depositApply : applyArr) {
            // The status first follows the direction, handled on audit and handling on reversal,
            // then may be narrowed to partly handled below.
            if (unAudit) {
                //取消生成存款通知单
                depositApply.set("applystatus", DepositApplyStatusEnum.HANDING.getValue());
            } else {
                //已审核的才生成存款通知单
                depositApply.set("applystatus", DepositApplyStatusEnum.HANDLED.getValue());
            }

            BigDecimal totalDepositAmt = apply2AmtMap.getOrDefault(depositApply.getLong("id"), BigDecimal.ZERO);
            LOG.info("当前存款单id={}的累计已申请金额为{}", depositApply.getLong("id"), totalDepositAmt);
            BigDecimal applyAmount = depositApply.getBigDecimal("amount");
            // Example: applied 1000 with audited deposits of 400 gives partly handled, addamount
            // 400 and lastamount 600. A total of 0 keeps the first status with lastamount 1000; a
            // total of 1000 keeps it with lastamount 0.
            if (totalDepositAmt.compareTo(applyAmount) < 0 && totalDepositAmt.compareTo(BigDecimal.ZERO) > 0) {
                depositApply.set("applystatus", DepositApplyStatusEnum.PARTHANDLED.getValue());
            }
            depositApply.set("addamount", totalDepositAmt);
            depositApply.set("lastamount", applyAmount.subtract(totalDepositAmt));
        }
        SaveServiceHelper.update(applyArr);
    }

    /**
     * 处理重存的存款业务申请单
     *
     * @param depositBills
     * @param unAudit
     */
    private static void dealRedepositScene(DynamicObject[] depositBills, boolean unAudit) {
        // Redeposit applications only change status; no amounts are summed or written for them.
        Set<Long> applyIdSet = Arrays.stream(depositBills).filter(r -> EmptyUtil.isNoEmpty(r.getDynamicObject("apply")))
                .map(r -> (DynamicObject) r.getDynamicObject("apply"))
                .filter(r -> DepositApplyTypeEnum.SUBSIST.getValue().equals(r.getString("applytype")))
                .map(r -> r.getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(applyIdSet)) {
            return;
        }
        // Only applystatus is loaded and then updated for the matching applications.
        DynamicObject[] applyArr = TmcDataServiceHelper.load("cim_deposit_apply", "applystatus", new QFilter[]{new QFilter("id", QCP.in, applyIdSet)});
        if (EmptyUtil.isEmpty(applyArr)) {
            return;
        }

        for (DynamicObject apply : applyArr) {
            if (unAudit) {
                //取消生成存款通知单
                apply.set("applystatus", DepositApplyStatusEnum.HANDING.getValue());
            } else {
                //已审核的才生成存款通知单
                apply.set("applystatus", DepositApplyStatusEnum.HANDLED.getValue());
            }
        }
        SaveServiceHelper.update(applyArr);
    }

    /**
     * 保存前设置收益单的利息计算结果明细
     *
     * @param revenueBill
     * @param intBillInfo
     */
    public static void setRevenueEntry(DynamicObject revenueBill, IntBillInfo intBillInfo) {
        // A null result leaves the revenue bill untouched. Otherwise predicted and actual revenue
        // both take the calculated amount.
        if (EmptyUtil.isEmpty(intBillInfo)) {
            return;
        }
        revenueBill.set("prestartdate", intBillInfo.getBeginDate());
        revenueBill.set("prestenddate", intBillInfo.getEndDate());
        // 计算预计收益 预计收益和实际收益一致
        revenueBill.set("predictpreinstamt", intBillInfo.getAmount());
        revenueBill.set("actpreinstamt", intBillInfo.getAmount());
        List<IntBillDetailInfo> details = intBillInfo.getDetails();
        DynamicObjectCollection entrys = revenueBill.getDynamicObjectCollection("entrys");
        // Entries are cleared before rows are added so a recalculation replaces them; empty
        // details leave the entry empty.
        entrys.clear();
        if (EmptyUtil.isEmpty(details)) {
            return;
        }

        for (IntBillDetailInfo intDetail : details) {
            DynamicObject newRow = entrys.addNew();
            newRow.set("inststartdate", intDetail.getBeginDate());
            newRow.set("instenddate", intDetail.getEndDate());
            newRow.set("instdays", intDetail.getDays());
            newRow.set("instprincipalamt", intDetail.getPrinciple());
            newRow.set("rate", intDetail.getRate());
            newRow.set("ratetrandays", intDetail.getBasisDay());
            newRow.set("instamt", intDetail.getAmount());
        }
    }

    /**
     * 重算存款单的收益计划
     *
     * @param depositBill 存款单
     */
    public static void resetRevenueProjectEntry(DynamicObject depositBill) {
        // Rebuilds the deposit's revenue plan through the shared plan service. It is called after
        // amount or date changes on the deposit.
        depositIntPlanService.resetRevenueProjectEntry(depositBill);
    }

    /**
     * 减/增量重算收益计划
     * @param depositBill
     * @param operateKey 重算标识
     */
    public static void resetRevenueProjectEntry(DynamicObject depositBill, String operateKey) {
        // operateKey is passed through unchanged; writeBackDptRevAmt sends add or substract here.
        depositIntPlanService.resetRevenueProjectEntry(depositBill, operateKey);
    }

    /**
     * 根据单据上的源单id获取存款单映射
     *
     */
    public static Map<Long, DynamicObject> getDepositId2BillMap(DynamicObject[] dataEntity) {
        // Each entity's sourcebillid is taken as a deposit id and loaded as cim_deposit. Ids with
        // no loaded bill are simply absent from the map.
        Object[] depositIds = Arrays.stream(dataEntity).map(r -> r.getLong("sourcebillid")).toArray();
        DynamicObject[] depositBills = TmcDataServiceHelper.load(depositIds, MetadataServiceHelper.getDataEntityType("cim_deposit"));
        return Arrays.stream(depositBills).collect(Collectors.toMap(r -> r.getLong("id"), r -> r));
    }

    public static Object pushtoRevenueAndSubmit(DynamicObject row, Map<Long, DynamicObject> depositMap, Date revenueDate) {
        // Batch rows reach their deposit through loanbillid; a row whose deposit is not in the map
        // returns null and is left unchanged.
        DynamicObject depositBill = depositMap.get(row.getLong("loanbillid"));
        if (EmptyUtil.isEmpty(depositBill)) {
            return null;
        }
        // The row's parent entity is the batch bill, and its name decides whether cim or ifm
        // deposit and revenue entities are used.
        String batchBillName = row.getDynamicObjectType().getParent().getName();

        Pair<String, String> batchRevenuePair = getBatchRevenuePair(batchBillName, depositBill);
        OperateOption option = OperateOption.create();
        Object[] depositIds = new Object[]{depositBill.getLong("id")};
        OperationResult result = null;
        String entityName = batchRevenuePair.getRight();
        try {
            // Variables on the option carry the row's tag, start date, actual interest and revenue
            // date into the push2revenue operation; dates go as yyyy-MM-dd text and the amount as
            // a string.
            option.setVariableValue("const_operate_var", "fromBatch");
            option.setVariableValue("intdetail_tag", row.getString("intdetail_tag"));
            option.setVariableValue("startdate", DateUtils.formatString(row.getDate("startdate"), "yyyy-MM-dd"));
            option.setVariableValue("actualinstamt", row.getBigDecimal("actualinstamt").toString());
            option.setVariableValue("revenuedate", DateUtils.formatString(revenueDate, "yyyy-MM-dd"));
            TmcOperateServiceHelper.execOperate("push2revenue", batchRevenuePair.getLeft(), depositIds, option, true);
            // The generated revenue bill is found as a saved-status bill of this deposit; only one
            // id is taken, ordered by bizdate. If none is found, get(0) throws and the row is
            // marked failed.
            QFilter qFilter = new QFilter("sourcebillid", QCP.in, depositIds);
            qFilter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.SAVE.getValue()));
            List<Object> intBillIds = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{qFilter}, "bizdate", 1);
            option.setVariableValue("WF", "TRUE");
            result = TmcOperateServiceHelper.execOperate("submit", entityName, new Object[]{intBillIds.get(0)}, option, false);
        } catch (Exception e) {
            row.set("status", "fail");
            String intComment = String.format(ResManager.loadKDString("存款收益单生成失败：%s。",
                    "DepositHelper_10", "tmc-cim-common", new Object[0]), e.getMessage());
            row.set("intcomment", intComment.length() > 255 ? intComment.substring(0, 254) : intComment);
        }
        if (result == null) {
            return null;
        }
        // The first successful pk and the first bill number from the submit result are written to
        // the row; revenueAudit later reads intbillid.
        Object intBillId = result.getSuccessPkIds().toArray()[0];
        row.set("status", "success");
        row.set("intdetailnum", result.getBillNos().values().toArray()[0]);
        row.set("intbillid", intBillId);
        String intComment = buildIntComment(depositBill, row.getBigDecimal("actualinstamt"), revenueDate);
        row.set("intcomment", intComment);
        return intBillId;
    }

    /**
     * 收益单审核
     *
     * @param row 筹资收益匹配填报批处理单
     */


    public static boolean revenueAudit(DynamicObject row, Map<Long, DynamicObject> depositMap, Date revenueDate) {
        // Audits the revenue bill whose id pushtoRevenueAndSubmit stored in intbillid. Returns
        // true only when the audit succeeds.
        DynamicObject depositBill = depositMap.get(row.getLong("loanbillid"));
        if (EmptyUtil.isEmpty(depositBill)) {
            return false;
        }
        String batchBillName = row.getDynamicObjectType().getParent().getName();

        Pair<String, String> batchRevenuePair = getBatchRevenuePair(batchBillName, depositBill);
        OperateOption option = OperateOption.create();
        String entityName = batchRevenuePair.getRight();
        Object intBillId = row.get("intbillid");
        try {
            TmcOperateServiceHelper.execOperate("audit", entityName, new Object[]{intBillId}, option, false);
            row.set("status", "success");
            String intComment = buildIntComment(depositBill, row.getBigDecimal("actualinstamt"), revenueDate);
            row.set("intcomment", intComment);
            return true;
        } catch (Exception e) {
            // 单个审核报异常,避免影响下一个收益单审核，更新状态为失败
            row.set("status", "fail");
            row.set("intcomment", String.format(ResManager.loadKDString("存款收益单审核失败：%s。",
                    "DepositHelper_11", "tmc-cim-common", new Object[]{}),
                    e.getMessage().length() > 255 ? e.getMessage().substring(0, 254) : e.getMessage()));
        }
        return false;
    }

    public static boolean pushToRevenueAndAudit(DynamicObject row, Map<Long, DynamicObject> depositMap, Date revenueDate) {
        // Same push-and-submit steps as pushtoRevenueAndSubmit, followed by an audit. Row number
        // and id are written only after the audit succeeds.
        DynamicObject depositBill = depositMap.get(row.getLong("loanbillid"));
        if (EmptyUtil.isEmpty(depositBill)) {
            return false;
        }
        String batchBillName = row.getDynamicObjectType().getParent().getName();

        Pair<String, String> batchRevenuePair = getBatchRevenuePair(batchBillName, depositBill);
        OperateOption option = OperateOption.create();
        Object[] depositIds = new Object[]{depositBill.getLong("id")};
        OperationResult result = null;
        String entityName = batchRevenuePair.getRight();
        try {
            option.setVariableValue("const_operate_var", "fromBatch");
            option.setVariableValue("intdetail_tag", row.getString("intdetail_tag"));
            option.setVariableValue("startdate", DateUtils.formatString(row.getDate("startdate"), "yyyy-MM-dd"));
            option.setVariableValue("actualinstamt", row.getBigDecimal("actualinstamt").toString());
            option.setVariableValue("revenuedate", DateUtils.formatString(revenueDate, "yyyy-MM-dd"));
            TmcOperateServiceHelper.execOperate("push2revenue", batchRevenuePair.getLeft(), depositIds, option, true);
            QFilter qFilter = new QFilter("sourcebillid", QCP.in, depositIds);
            qFilter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.SAVE.getValue()));
            // The lookup uses the revenue entity the pair resolved to.
            List<Object> intBillIds = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{qFilter}, "bizdate", 1);
            option.setVariableValue("WF", "TRUE");
            // Unlike pushtoRevenueAndSubmit, submit and audit here use the overload without the
            // trailing flag.
            result = TmcOperateServiceHelper.execOperate("submit", entityName, new Object[]{intBillIds.get(0)}, option);
        } catch (Exception e) {
            row.set("status", "fail");
            row.set("intcomment", String.format(ResManager.loadKDString("存款收益单生成失败：%s。",
                    "DepositHelper_10", "tmc-cim-common", new Object[]{}),
                    e.getMessage().length() > 255 ? e.getMessage().substring(0, 254) : e.getMessage()));
        }
        if (result == null) {
            return false;
        }
        Object intBillId = result.getSuccessPkIds().toArray()[0];
        try {
            TmcOperateServiceHelper.execOperate("audit", entityName, new Object[]{intBillId}, option);
            row.set("status", "success");
            row.set("intdetailnum", result.getBillNos().values().toArray()[0]);
            row.set("intbillid", intBillId);
            String intComment = buildIntComment(depositBill, row.getBigDecimal("actualinstamt"), revenueDate);
            row.set("intcomment", intComment);
            return true;
        } catch (Exception e) {
            // 单个审核报异常,避免影响下一个收益单审核，销毁此单据，重新更新状态失败
            TmcOperateServiceHelper.execOperate("unsubmit", entityName, new Object[]{intBillId}, option);
            TmcOperateServiceHelper.execOperate("delete", entityName, new Object[]{intBillId}, option);
            row.set("status", "fail");
            row.set("intcomment", String.format(ResManager.loadKDString("存款收益单审核失败：%s。",
                    "DepositHelper_11", "tmc-cim-common", new Object[]{}),
                    e.getMessage().length() > 255 ? e.getMessage().substring(0, 254) : e.getMessage()));
        }
        return false;
    }

    /**
     * 计算实际收益率
     *
     * @param rows
     * @return
     */
    public static BigDecimal calcRealRate(DynamicObjectCollection rows, BigDecimal revenueAmt) {
        // Totals of interest and principal over all rows are needed before any row's share can be
        // weighted.
        BigDecimal totalPlanAmt = BigDecimal.ZERO;
        BigDecimal totalFinAmt = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            totalPlanAmt = totalPlanAmt.add(row.getBigDecimal("instamt"));
            totalFinAmt = totalFinAmt.add(row.getBigDecimal("instprincipalamt"));
        }
        // Per row, rate = revenueAmt × instamt × ratetrandays ÷ (principal × days × totalPlanAmt),
        // then weighted by principal × 100 ÷ totalFinAmt and summed. Example, one row: principal
        // 10000, 90 days, basis 360, instamt 100, revenue 120 gives 4320000 ÷ 90000000 = 0.048 and
        // then 4.8.
        List<BigDecimal> realRateList = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            BigDecimal dividedAmt = row.getBigDecimal("instprincipalamt")
                    .multiply(new BigDecimal(row.getInt("instdays")))
                    .multiply(totalPlanAmt);
            // An empty divisor makes the whole result zero at once instead of dividing. Rounding
            // mode 4 in the divides below is the HALF_UP constant.
            if (EmptyUtil.isEmpty(dividedAmt)) {
                return BigDecimal.ZERO;
            }
            BigDecimal realRatePerRow =
                    revenueAmt.multiply(row.getBigDecimal("instamt"))
                            .multiply(new BigDecimal(row.getInt("ratetrandays")))
                            .divide(dividedAmt, 10, 4);
            BigDecimal perRate = realRatePerRow.multiply(row.getBigDecimal("instprincipalamt")).multiply(new BigDecimal("100"))
                    .divide(totalFinAmt, 10, 4);
            realRateList.add(perRate);
        }
        // With no rows the list is empty and zero is returned; the sum is still checked against
        // RATE_MAX.
        BigDecimal realRate = realRateList.stream().reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
        validateIntMaxValue(realRate);
        return realRate;
    }

    /**
     * 实际收益率过大的校验
     *
     * @param amount
     */
    private static void validateIntMaxValue(BigDecimal amount) {
        // Rates strictly above 10^13 are logged and rejected; the caller receives the exception.
        if (amount.compareTo(RATE_MAX) > 0) {
            LOG.info("实际收益率值:{}", amount);
            throw new KDBizException(ResManager.loadKDString("实际收益率值过大，请检查。",
                    "RevenueCalcHelper_1", "tmc-cim-common", new Object[0]));
        }
    }

    /**
     * 是否需要收益确认
     * 收益单且存款机构为结算中心才需要收益确认
     *
     * @param revenueBill 收益单
     * @return
     */
    public static boolean isNeedConfirm(DynamicObject revenueBill) {
        // Only cim_dptrevenue bills whose institution has type "1" need confirmation; ifm revenue
        // bills never do.
        String entityName = revenueBill.getDataEntityType().getName();
        return StringUtils.equals(entityName, "cim_dptrevenue") && isSettleBill(revenueBill);
    }


    /**
     * 根据收益单回写存款单的累计收益
     *
     * @param revenueBills 收益单
     * @param operateKey   增减标识
     */
    public static void writeBackDptRevAmt(List<DynamicObject> revenueBills, String operateKey) {
        // Null or empty input returns at once. Deposits come from the revenue bills' sourcebillid;
        // each revenue's sourcebillid must be in the map or the lookups below throw.
        if (EmptyUtil.isEmpty(revenueBills)) {
            return;
        }
        Map<Long, DynamicObject> depositId2BillMap = getDepositId2BillMap(revenueBills.toArray(new DynamicObject[0]));
        // Several revenue bills for one deposit get the same map object, so their amounts pile up
        // on it, and the set keeps one entry for the single save.
        Set<DynamicObject> depositList = new HashSet<>(revenueBills.size());
        for (DynamicObject revenue : revenueBills) {
            String revenueSort = revenue.getString("revenuesort");
            DynamicObject depositBill = depositId2BillMap.get(revenue.getLong("sourcebillid"));
            // Only revenue sorts that RevenueSortEnum marks as plan-affecting rebuild the plan, in
            // the direction given by operateKey.
            if (RevenueSortEnum.isNeedResetProjectEntry(revenueSort)) {
                resetRevenueProjectEntry(depositBill, operateKey);
            }
            // Only the exact key substract subtracts; every other key adds. Example: total 500 and
            // revenue 50 give 550 on add and 450 on substract.
            BigDecimal totalAmt = depositBill.getBigDecimal("totalamount").add(revenue.getBigDecimal("actpreinstamt"));
            if (StringUtils.equals(operateKey, "substract")) {
                totalAmt = depositBill.getBigDecimal("totalamount").subtract(revenue.getBigDecimal("actpreinstamt"));
            }
            depositBill.set("totalamount", totalAmt);
            // add moves a finished-without-revenue deposit to finished and uses the revenue's
            // bizdate as clear date. Any other key, when nothing remains, moves it back to
            // finished-without-revenue and clears the date.
            if(StringUtils.equals(operateKey,"add")) {
                if (FinServiceStatusEnum.isSubscribeNorevenue(depositBill.getString("bizstatus"))) {
                    depositBill.set("bizstatus", FinServiceStatusEnum.subscribe_end.getValue());
                    depositBill.set("cleardate", revenue.getDate("bizdate"));
                }
            } else {
                if (EmptyUtil.isEmpty(depositBill.getBigDecimal("surplusamount"))) {
                    depositBill.set("bizstatus", FinServiceStatusEnum.subscribe_norevenue.getValue());
                    depositBill.set("cleardate", null);
                }
            }
            depositList.add(depositBill);
        }
        if (EmptyUtil.isNoEmpty(depositList)) {
            SaveServiceHelper.save(depositList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取当前用户在定期存款和通知存款上有权限的存款机构组织
     *
     * @param appId
     * @param formId
     * @return
     */
    public static Set<Long> getRevPlanAuthedOrgIds(String appId, String formId) {
        // Union of orgs the user may act for on fixed and notice deposits; cim_ forms check cim
        // entities, others check ifm ones. The permission item is passed as a fixed id.
        Set<Long> orgSet = new HashSet<>(16);
        long userId = RequestContext.get().getCurrUserId();
        String fixedEntity = formId.startsWith("cim_") ? "cim_deposit" : "ifm_deposit";
        List<Long> fixedList = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, fixedEntity, "47150e89000000ac");
        orgSet.addAll(fixedList);
        String noticeEntity = formId.startsWith("cim_") ? "cim_noticedeposit" : "ifm_notice_deposit";
        List<Long> noticeList = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, noticeEntity, "47150e89000000ac");
        orgSet.addAll(noticeList);
        return orgSet;
    }

    public static Pair<String, String> getBatchRevenuePair(String batchBillName, DynamicObject depositBill) {
        // A null deposit or variety gives an empty type and so the fixed-deposit entity.
        DynamicObject investVarieties = null == depositBill ? null : depositBill.getDynamicObject("investvarieties");
        String investType = "";
        if (null != investVarieties) {
            investType = investVarieties.getString("investtype");
        }
        String depositBillName;
        String revenueBillName;
        // Only cim_dptrevenuebatch maps to cim entities; any other batch name maps to ifm. Left is
        // the deposit entity to push from, right is the revenue entity.
        if (StringUtils.equals(batchBillName, "cim_dptrevenuebatch")) {
            depositBillName = InvestTypeEnum.notice.getValue().equals(investType) ? "cim_noticedeposit" : "cim_deposit";
            revenueBillName = "cim_dptrevenue";
        } else {
            depositBillName = InvestTypeEnum.notice.getValue().equals(investType) ? "ifm_notice_deposit" : "ifm_deposit";
            revenueBillName = "ifm_dptrevenue";
        }
        return Pair.of(depositBillName, revenueBillName);
    }

    public static Pair<String, String> getOtherSideBotpPair(DynamicObject revenueBill) {
        // Returns the opposite side's pair: a cim revenue bill maps to ifm entities and any other
        // to cim ones. Only type "fixed" gives the fixed entity; every other type gives notice.
        // investvarieties must be set.
        String revenueBillName = revenueBill.getDynamicObjectType().getName();
        DynamicObject investVarieties = revenueBill.getDynamicObject("investvarieties");
        String investType = investVarieties.getString("investtype");
        String dptBillName;
        String revBillName;
        if (StringUtils.equals(revenueBillName, "cim_dptrevenue")) {
            dptBillName = StringUtils.equals(investType, "fixed") ? "ifm_deposit" : "ifm_notice_deposit";
            revBillName = "ifm_dptrevenue";
        } else {
            dptBillName = StringUtils.equals(investType, "fixed") ? "cim_deposit" : "cim_noticedeposit";
            revBillName = "cim_dptrevenue";
        }
        return Pair.of(dptBillName, revBillName);
    }

    private static void setDepositBillType(DynamicObject depositBill) {

        // Bill type combines the settlement-center check with fixed or notice type. A variety that
        // is neither leaves billtype empty.
        String investType = Optional.ofNullable(depositBill.getDynamicObject("investvarieties"))
                .map(r -> r.getString("investtype")).orElse("");
        boolean isSettleCenter = isSettleCenterBill(depositBill);
        String billType = "";
        if (!isSettleCenter) {
            if (InvestTypeEnum.isFixed(investType)) {
                billType = "cim_deposit";
            } else if (InvestTypeEnum.isNotice(investType)) {
                billType = "cim_noticedeposit";
            }
        } else {
            if (InvestTypeEnum.isFixed(investType)) {
                billType = "ifm_deposit";
            } else if (InvestTypeEnum.isNotice(investType)) {
                billType = "ifm_notice_deposit";
            }
        }
        depositBill.set("billtype", billType);
    }

    /**
     * 是否是结算中心的单据
     *
     * @param revenueBill 存款业务处理单
     * @return boolean
     */
    public static boolean isSettleBill(DynamicObject revenueBill) {
        // Like isSettleCenterBill, but compares the institution type with the literal "1" rather
        // than the enum value.
        DynamicObject finOrgInfo = revenueBill.getDynamicObject("finorginfo");
        if (EmptyUtil.isEmpty(finOrgInfo)) {
            return false;
        }
        finOrgInfo = TmcDataServiceHelper.loadSingleFromCache(finOrgInfo.getPkValue(), "bd_finorginfo");
        String type = finOrgInfo.getDynamicObject("finorgtype").getString("type");
        return StringUtils.equals(type, "1");
    }

    public static String buildIntComment(DynamicObject depositBill, BigDecimal revenueAmt, Date revenueDate) {
        // Positional placeholders take bill number, revenue date as yyyyMMdd, currency name and
        // amount in that order; the currency must be set.
        String baseComment = ResManager.loadKDString("存款单编号%1$s,%2$s收益%3$s%4$s", "DepositHelper_13", "tmc-cim-common");
        return String.format(baseComment, depositBill.getString("billno"), DateUtils.formatString(revenueDate, "yyyyMMdd"), depositBill.getDynamicObject("currency").getString("name"), revenueAmt);
    }

    /**
     * 批量收益确认会计分录生成校验-解活金额(已解活>解活)
     *
     * @param handReleaseAmt 已解活金额
     * @param depositAmt     解活金额
     * @return
     */
    public static boolean validateHandRedeemAmt(BigDecimal handReleaseAmt, BigDecimal depositAmt) {
        // True when the released amount is strictly greater than the deposit amount; equal amounts
        // give false.
        return handReleaseAmt.compareTo(depositAmt) > 0;
    }

    /**
     * 批量收益确认会计分录生成校验-已支付收益日(已支付收益日<=收益起始日)
     *
     * @param lastPreDate    已支付收益日
     * @param startDate      收益起始日
     * @return
     */
    public static boolean validateHandEndPre(Date lastPreDate, Date startDate) {
        // True only when a paid-revenue date exists and is on or before the start date; a missing
        // date gives false.
        return EmptyUtil.isNoEmpty(lastPreDate) && lastPreDate.compareTo(startDate) <= 0;
    }

    /**
     * 批量收益确认会计分录生成校验-已计息日(已计息日<收益起始日)
     *
     * @param lastRevenueDate 已计息日
     * @param startDate      收益起始日
     * @return
     */
    public static boolean validateHandLastRev(Date lastRevenueDate, Date startDate) {
        // True only when an interest date exists and is strictly before the start date; the same
        // day gives false.
        return EmptyUtil.isNoEmpty(lastRevenueDate) && lastRevenueDate.compareTo(startDate) < 0;
    }

    /**
     * 批量收益确认会计分录生成校验-已计息日与已计息金额须同时有值或同时为空
     *
     * @param lastRevenueDate 已计息日
     * @param handRevenueAmt      已计息金额
     * @return
     */
    public static boolean validateHandAmtAndDate(Date lastRevenueDate, BigDecimal handRevenueAmt) {
        // True when exactly one of date and amount is present; both present or both missing give
        // false.
        return (EmptyUtil.isEmpty(lastRevenueDate) && EmptyUtil.isNoEmpty(handRevenueAmt))
                || (EmptyUtil.isNoEmpty(lastRevenueDate) && EmptyUtil.isEmpty(handRevenueAmt));
    }

    /**
     * 批量收益确认会计分录生成校验-已解活金额/已支付收益(不能只有解活没有收益)
     *
     * @param handReleaseAmt 已解活金额
     * @param handRevenueAmt     已支付收益
     * @return
     */
    public static boolean validateHandReleaseAndRevenue(BigDecimal handReleaseAmt, BigDecimal handRevenueAmt) {
        // True when a released amount exists but no revenue amount does.
        return EmptyUtil.isNoEmpty(handReleaseAmt) && EmptyUtil.isEmpty(handRevenueAmt);
    }

    /**
     * 批量收益确认会计分录生成校验-已支付收益日/已计息日
     * (有已计息日时已支付收益日不能为空，且已支付收益日不能早于已计息日)
     *
     * @param lastPreDate   已支付收益日
     * @param lastRevenueDate 已计息日
     * @return
     */
    public static boolean validateHandEndPreAndRev(Date lastPreDate, Date lastRevenueDate) {
        // True when an interest date exists and the paid-revenue date is missing or strictly
        // earlier than it; without an interest date it is always false.
        return (EmptyUtil.isNoEmpty(lastRevenueDate) && EmptyUtil.isEmpty(lastPreDate))
                || (EmptyUtil.isNoEmpty(lastRevenueDate) && EmptyUtil.isNoEmpty(lastPreDate)
                && lastPreDate.compareTo(lastRevenueDate) < 0);
    }


    /**
     * 根据存款申请单生成解活单
     *
     * @param apply 存款申请单
     */


    public static void doPush2ReleaseBill(DynamicObject apply) {
        // The deposit is loaded with the entity its variety selects, then BOTP pushes it into the
        // matching release entity; the first target bill is filled from the application.
        DynamicObject depositF7 = apply.getDynamicObject("deposit");
        DynamicObject depositBill = TmcDataServiceHelper.loadSingle(depositF7.getPkValue(), EntityMetadataCache.getDataEntityType(getDepositEntityName(apply)));
        DynamicObject[] targetBills = TmcBotpHelper.push(depositBill, getReleaseEntityName(apply));
        DynamicObject targetBill = targetBills[0];
        //转单字段
        targetBill.set("amount", apply.get("releaseamount"));
        Date estimateDate = apply.getDate("estimatedate");
        if (EmptyUtil.isNoEmpty(estimateDate)) {
            targetBill.set("redeemdate", estimateDate);
        }
        targetBill.set("releasetype", apply.get("releasetype"));
        targetBill.set("apply", apply);
        // The application must carry a fixed account, as its pk is read without a null check.
        targetBill.set("finaccountf7", apply.getDynamicObject("finaccountf7").getPkValue());
        // The application's rate is set first, and for floating deposits the reference-rate call
        // below replaces it.
        targetBill.set("interestrate", apply.getBigDecimal("interestrate"));
        //重新设置参考利率
        setDepositRateWhenFloatRate(targetBill);
        //受让人属性赋值
        setTransferInfo(targetBill, apply);
        //重新计息
        reCalInterest(targetBill, depositBill);
        //实际收益
        targetBill.set("realrevenue", apply.getBigDecimal("profitamount"));
        // realrevenue is overwritten with the application's profit after recalculation, so the
        // redeposit amount set inside reCalInterest used the value held before this line.
        targetBill.set("totalamount", targetBill.getBigDecimal("amount").add(targetBill.getBigDecimal("realrevenue")));
        targetBill.set("isautodraw", apply.getBoolean("isautodraw"));
        targetBill.set("accountdate", apply.getDate("accountdate"));

        // 保存解活单并建立关联关系
        TmcOperateServiceHelper.execOperate("save", getReleaseEntityName(apply), targetBills, OperateOption.create(), true);
        // The link from application to release is saved only after the release saves, and a failed
        // save throws before it.
        TmcBotpHelper.saveRelation(apply, targetBill);
    }

    /**
     * 根据投资品种, 浮动利率时, 取最新的参考利率
     *
     * @param releaseBill 解活单
     */
    public static void setDepositRateWhenFloatRate(DynamicObject releaseBill) {
        // Same steps as setDepositRateWhenFloat, except the sign is checked against the cim
        // module's RateSignEnum and emptiness through EmptyUtil.
        DynamicObject depositBill = releaseBill.getDynamicObject("finbillno");
        if (EmptyUtil.isEmpty(depositBill)) {
            return;
        }

        String interestType = depositBill.getString("interesttype");
        if (StringUtils.equals(InterestTypeEnum.FLOAT.getValue(), interestType)) {
            String referRateNumber = Optional.ofNullable(depositBill.getDynamicObject("referencerate")).map(r -> r.getString("number")).orElse("");
            if (EmptyUtil.isEmpty(referRateNumber)) {
                return;
            }
            Date intStartDate = depositBill.getDate("intdate");
            Date redeemDate = releaseBill.getDate("redeemdate");
            Map<Date, BigDecimal> rateDateVal = MarketDataServiceHelper.referRate(referRateNumber, intStartDate, redeemDate);
            if (EmptyUtil.isEmpty(rateDateVal)) {
                throw refferRateNotExistException();
            }

            String rateSign = depositBill.getString("ratesign");
            BigDecimal rateFloatPoint = depositBill.getBigDecimal("ratefloatpoint");
            // Example: float point 25 with a SUBTRACT sign gives -0.250000, added to the latest
            // reference rate.
            BigDecimal rateFloat = rateFloatPoint.divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP);
            if (kd.tmc.cim.common.enums.RateSignEnum.SUBTRACT.getValue().equals(rateSign)) {
                rateFloat = rateFloat.negate();
            }
            // The map must be a TreeMap so lastEntry returns the rate with the latest date.
            Object rate = ((TreeMap<?, ?>) rateDateVal).lastEntry().getValue();
            releaseBill.set("interestrate", ((BigDecimal) rate).add(rateFloat));
        }
    }


    /**
     * 存款申请单生成的解活单在其生成时重新计算应收/计提利息
     *
     * @param releaseBill 解活单
     * @param deposit     解活单关联的存款单
     */
    private static void reCalInterest(DynamicObject releaseBill, DynamicObject deposit) {
        IntBillInfo intBillInfo;
        // Transferee releases are worked out on the deposit from its interest date to the redeem
        // date; others go through the release-based calculation with the large-transfer flag off.
        if (releaseBill.getBoolean("accepttransfer")) {
            //受让人重新计息
            intBillInfo = calcDepositBillInt(deposit, deposit.getDate("intdate"), releaseBill.getDate("redeemdate"));
        } else {
            intBillInfo = calcDepositBillInt(releaseBill, false);
        }
        // Releases without revenue drop predicted interest and detail rows even though the
        // interest was calculated.
        if (!releaseBill.getBoolean("isrevenue")) {
            releaseBill.set("predictinstamt", null);
            releaseBill.getDynamicObjectCollection("entrys").clear();
            return;
        }
        // Predicted interest is rounded half up to the currency's amount precision, as in
        // setReleaseBillValue.
        BigDecimal rateAmt = intBillInfo.getAmount().setScale(releaseBill.getDynamicObject("currency").getInt("amtprecision"), RoundingMode.HALF_UP);
        releaseBill.set("predictinstamt", rateAmt);
        DynamicObject depositF7 = releaseBill.getDynamicObject("finbillno");
        Date redeemDate = releaseBill.getDate("redeemdate");
        // Without a deposit reference or redeem date, detail rows and the redeposit amount are not
        // refreshed.
        if (EmptyUtil.isAnyoneEmpty(depositF7, redeemDate)) {
            return;
        }
        addRevenueCalDetailEntry(releaseBill.getDynamicObjectCollection("entrys"), intBillInfo.getDetails());
        //重算重存金额
        setRedepositAmount(depositF7, releaseBill);
    }

    /**
     * 重算重存金额
     *
     * @param depositBill  存款单
     * @param releaseBill  解活单
     */
    private static void setRedepositAmount(DynamicObject depositBill, DynamicObject releaseBill) {
        if (EmptyUtil.isEmpty(depositBill)) {
            return;
        }
        //到期重存方式
        String expireRedeposit = releaseBill.getString("expireredeposit");
        //本期解活金额
        BigDecimal depositSurplusAmt = releaseBill.getBigDecimal("amount");
        // Principal renewal redeposits the release amount, principal-and-interest adds
        // realrevenue, and any other type sets zero. Example: 10000 with revenue 123.46 gives
        // 10000, 10123.46 or 0.
        BigDecimal redepositAmt = BigDecimal.ZERO;
        if (ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getValue().equals(expireRedeposit)) {
            redepositAmt = depositSurplusAmt;
        } else if (ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue().equals(expireRedeposit)) {
            redepositAmt = depositSurplusAmt.add(releaseBill.getBigDecimal("realrevenue"));
        }
        releaseBill.set("redepositamount", redepositAmt);
    }

    /**
     * 存款申请单生成解活单，并提交、审核其生成的通知存款解活单
     *
     * @param depositBill
     */
    private static void writeBackDepositApply(DynamicObject depositBill) {
        // The release bill is pushed first; then, when BOTP shows notice releases linked to this
        // application, they are submitted with WF TRUE and fromApplySync set, and audited only if
        // submit succeeded. Fixed releases stay saved only.
        doPush2ReleaseBill(depositBill);
        //通过botp关联,判断是否生成过
        Long[] noticeReleaseIds = TmcBotpHelper.getTargetBillIds("cim_deposit_apply",
                depositBill.getPkValue(), "cim_noticerelease");
        if (EmptyUtil.isEmpty(noticeReleaseIds)) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("fromApplySync", "true");
        option.setVariableValue("WF", "TRUE");
        OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", "cim_noticerelease", noticeReleaseIds, option);
        if (submitResult.isSuccess()) {
            TmcOperateServiceHelper.execOperate("audit", "cim_noticerelease", noticeReleaseIds, option);
        }
    }

    public static void initInterestTypeEnum(IFormView view, IDataModel model,
                                            String invar, String rateControl) {
        // FIXED and FLOAT are always offered; RANGE is added only for structured varieties.
        List<ComboItem> comboItems = new ArrayList<>(8);
        ComboItem item1 = new ComboItem();
        item1.setValue(InterestTypeEnum.FIXED.getValue());
        item1.setCaption(new LocaleString(InterestTypeEnum.getName(InterestTypeEnum.FIXED.getValue())));
        comboItems.add(item1);
        ComboItem item2 = new ComboItem();
        item2.setValue(InterestTypeEnum.FLOAT.getValue());
        item2.setCaption(new LocaleString(InterestTypeEnum.getName(InterestTypeEnum.FLOAT.getValue())));
        comboItems.add(item2);
        String investVar = "";
        DynamicObject invariDyn = (DynamicObject) model.getValue(invar);
        if (EmptyUtil.isNoEmpty(invariDyn)) {
            // When the referenced variety lacks an investtype property, the type is queried from
            // cim_investvarieties by its pk; no row gives an empty type.
            if (invariDyn.getDynamicObjectType().getProperties().containsKey("investtype")) {
                investVar = invariDyn.getString("investtype");
            } else {
                DynamicObject investVarieties = QueryServiceHelper.queryOne("cim_investvarieties", "investtype", new QFilter[]{new QFilter("id", QCP.equals, invariDyn.getPkValue())});
                investVar = Optional.ofNullable(investVarieties).map(r -> r.getString("investtype")).orElse("");
            }
        }

        if (InvestTypeEnum.isStructure(investVar)) {
            ComboItem item3 = new ComboItem();
            item3.setValue(InterestTypeEnum.RANGE.getValue());
            item3.setCaption(new LocaleString(InterestTypeEnum.getName(InterestTypeEnum.RANGE.getValue())));
            comboItems.add(item3);
        }
        ComboEdit rateType = view.getControl(rateControl);
        rateType.setComboItems(comboItems);
    }


    /**
     * 利率区间的校验
     *
     * @param apply       存款申请登记单
     * @param isEntryProp 参数是否为分录类型
     * @return 校验结果信息
     */
    public static List<String> validateRangeRate(DynamicObject apply, boolean isEntryProp) {
        // isEntryProp switches to the c_-prefixed entry fields. Non-range interest types and rows
        // with both bounds empty return no messages.
        List<String> list = new ArrayList<>(8);
        if (!InterestTypeEnum.isRange(apply.getString(isEntryProp ? "c_interesttype" : "interesttype"))) {
            return list;
        }
        BigDecimal rangeMin = apply.getBigDecimal(isEntryProp ? "c_rangemin" : "rangemin");
        BigDecimal rangeMax = apply.getBigDecimal(isEntryProp ? "c_rangemax" : "rangemax");
        if (EmptyUtil.isEmpty(rangeMin) && EmptyUtil.isEmpty(rangeMax)) {
            return list;
        }
        // With only one bound filled, only the incomplete-range message is returned.
        if ((EmptyUtil.isEmpty(rangeMin) && EmptyUtil.isNoEmpty(rangeMax)) ||
                (EmptyUtil.isNoEmpty(rangeMin) && EmptyUtil.isEmpty(rangeMax))) {
            list.add(ResManager.loadKDString("请完整录入利率区间。",
                    "DepositApplySubmitValidator_15", "tmc-cim-business"));
            return list;
        } else if (rangeMin.compareTo(rangeMax) >= 0) {
            list.add(ResManager.loadKDString("利率区间起始值需小于终止值。",
                    "DepositApplySubmitValidator_16", "tmc-cim-business"));
        }

        // A missing rate ends the checks. Example: range 1.5 to 2.5 accepts 2.5 and rejects 2.6;
        // range 3 to 2 with rate 2.5 gives both the order and out-of-range messages.
        BigDecimal interestRate = apply.getBigDecimal(isEntryProp ? "c_interestrate" : "interestrate");
        if (EmptyUtil.isEmpty(interestRate)) {
            return list;
        }

        // The rate check runs only when both bounds are present.
        if (interestRate.compareTo(rangeMin) < 0 ||
                interestRate.compareTo(rangeMax) > 0) {
            list.add(ResManager.loadKDString("存款利率需在利率区间范围内。",
                    "DepositApplySubmitValidator_17", "tmc-cim-business"));
        }
        return list;
    }

    /**
     * 设置单据上的结算中心
     *
     * @param dataEntities 业务处理单
     */
    public static void setScOrg(DynamicObject[] dataEntities) {
        // scorg is set only for bills whose institution is a settlement center and has an org;
        // other bills are logged and left as they are.
        for (DynamicObject depositBill : dataEntities) {
            DynamicObject finOrgInfo = depositBill.getDynamicObject("finorginfo");
            if (!isScFinOrg(finOrgInfo)) {
                LOG.info("存款机构为空或存款机构业务单元非结算中心，不需要赋值");
            } else {
                // The org is read from the bill's own institution reference, not from the row
                // queried in isScFinOrg.
                DynamicObject scOrg = finOrgInfo.getDynamicObject("org");
                if (null != scOrg) {
                    LOG.info("结算中心：{}", scOrg.getPkValue());
                    depositBill.set("scorg", scOrg.getPkValue());
                }
            }
        }
    }

    private static boolean isScFinOrg(DynamicObject finOrgInfo) {
        if (null == finOrgInfo) {
            LOG.error("存款机构为空");
            return false;
        }
        // Only finorgtype.type is queried for the institution, and it is compared with the
        // clearinghouse enum value.
        finOrgInfo = QueryServiceHelper.queryOne("bd_finorginfo", "finorgtype.type", new QFilter[]{
                new QFilter("id", QCP.equals, finOrgInfo.getPkValue())
        });
        return StringUtils.equals(finOrgInfo.getString("finorgtype.type"), FinOrgTypeEnum.CLEARINGHOUSE.getValue());
    }

    /**
     * 获取结算中心类型的金融机构
     *
     * @return 金融机构类型的id集合
     */
    public static List<Object> getScFinOrgTypeIds() {
        // Returns the ids of enabled institution types of the clearinghouse kind.
        QFilter finOrgFilter = new QFilter("type", QCP.equals, FinOrgTypeEnum.CLEARINGHOUSE.getValue());
        finOrgFilter.and("enable", QCP.equals, "1");
        List<Object> finOrgTypeIds = QueryServiceHelper.queryPrimaryKeys("bd_finorgtype",
                finOrgFilter.toArray(), "", -1);
        return finOrgTypeIds;
    }

    /**
     * 从申请单复制受让信息到解活单
     *
     * @param targetBill
     * @param apply
     */
    private static void setTransferInfo(DynamicObject targetBill, DynamicObject apply) {
        // Nothing is copied when the application does not accept a transfer. For a transfer,
        // interest is always combined on the release.
        if (apply.getBoolean("accepttransfer")) {
            targetBill.set("accepttransfer", true);
            targetBill.set("transferertype", apply.get("transferertype"));
            targetBill.set("transferer", apply.get("transferer"));
            targetBill.set("transfererid", apply.get("transfererid"));
            targetBill.set("transferdate", apply.get("transferdate"));
            targetBill.set("transferterm", apply.get("transferterm"));
            targetBill.set("transferamount", apply.get("transferamount"));
            targetBill.set("transferrevenue", apply.get("transferrevenue"));
            targetBill.set("combineinst", true);
        }
    }

    /**
     * 根组织的ifm参数ifm003中是否关联了cim应用
     *
     * @return
     */
    public static boolean isCimRelateAppSet() {
        OrgTreeParam param = new OrgTreeParam();
        // The root org is taken from org view "01"; with no root, org 0 is used for the parameter
        // lookup.
        param.setOrgViewNumber("01");
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        long orgId = null != rootNode ? Long.parseLong(rootNode.getId()) : 0L;

        // True only when the ifm003 parameter's selected values include the CIM app value; a null
        // set gives false.
        Set<String> cimAppSet = CimParameterHelper.getParameterComboxs(TmcAppEnum.IFM.getId(), orgId, "ifm003");
        return null != cimAppSet && cimAppSet.contains(TmcAppEnum.CIM.getValue());
    }

    /**
     * 应回金额 = 本金，有收益且合并收息时加上实际收益
     *
     * @param releaseBill
     */
    public static void setRecAmount(DynamicObject releaseBill) {
        BigDecimal releaseAmt = releaseBill.getBigDecimal("amount");
        // Example: amount 10000 with revenue 123.46 gives 10123.46 only when there is revenue and
        // interest is combined; otherwise 10000.
        if (releaseBill.getBoolean("isrevenue") && releaseBill.getBoolean("combineinst")) {
            releaseBill.set("recamount", releaseAmt.add(releaseBill.getBigDecimal("realrevenue")));
        } else {
            releaseBill.set("recamount", releaseAmt);
        }
    }

    public static void setInterestRateShowName(IFormView view) {
        // Structured varieties show the rate caption as expected rate; all others, including a
        // missing variety, show the plain deposit rate caption.
        String investType = Optional.ofNullable((DynamicObject) view.getModel().getValue("investvarieties"))
                .map(r -> r.getString("investtype")).orElse("");
        FieldEdit intRate = view.getControl("interestrate");
        if (InvestTypeEnum.isStructure(investType)) {
            intRate.setCaption(new LocaleString(ResManager.loadKDString("预计存款利率（%）", "DepositHelper_14",
                    "tmc-cim-common")));
        } else {
            intRate.setCaption(new LocaleString(ResManager.loadKDString("存款利率（%）", "DepositHelper_15",
                    "tmc-cim-common")));
        }
    }

    /**
     * 是否需要走大额转让业务流程
     *
     * @param release 解活单/通知解活单
     * @return true-是，false-否
     */
    public static boolean isHugeAndNeedDoBusiness(DynamicObject release) {
        // All must hold: the release accepts a transfer, the transferer is a bos_org, a transferer
        // id is present, and the CIM parameter deposittransfer is on for that org.
        if (!release.getBoolean("accepttransfer")) {
            return false;
        }
        //转让方不是组织
        if (!"bos_org".equals(release.getString("transferertype"))) {
            return false;
        }
        long transferOrgId = Optional.ofNullable(release.getLong("transfererid")).orElse(0L);
        if (EmptyUtil.isEmpty(transferOrgId)) {
            return false;
        }
        // The parameter is cast straight to boolean, so it must be returned as a boolean value for
        // the transferer org.
        boolean deposittransfer = (boolean) TmcParameterHelper.getAppParameter(TmcAppEnum.CIM.getId(), transferOrgId, "deposittransfer");
        if (!deposittransfer) {
            return false;
        }
        return true;
    }

    /**
     * 计息起始日：有最后计息日时取其次日，否则取起息日
     *
     * @param depositBill 存款单
     * @return 计息起始日
     */
    public static Date getIntCalcStartDate(DynamicObject depositBill) {
        // Example: last revenue date on the 10th gives the 11th; with no last revenue date the
        // interest date is returned.
        return Optional.ofNullable(depositBill.getDate("lastrevenuedate")).map(r -> DateUtils.getNextDay(r, 1))
                .orElseGet(() -> depositBill.getDate("intdate"));
    }

    /**
     * 大额转让的计息起始日：取转让日与最后计息日次日中较晚者
     *
     * @param depositBill 存款单
     * @return 计息起始日
     */
    public static Date getIntCalcStartDateForHugePre(DynamicObject depositBill) {
        // Returns the later of the transfer date and the day after the last revenue date; on a tie
        // the transfer date is used. With no last revenue date the transfer date is returned.
        Date transferDate = depositBill.getDate("transferdate");
        Optional<Date> revenueDateOp = Optional.ofNullable(depositBill.getDate("lastrevenuedate")).map(r -> DateUtils.getNextDay(r, 1));
        if (!revenueDateOp.isPresent()) {
            return transferDate;
        }
        Date lastRevDate = revenueDateOp.get();
        return transferDate.compareTo(lastRevDate) >= 0 ? transferDate : lastRevDate;
    }

    /**
     * 删除botp关系
     *
     * @param currEntity  当前实体
     * @param currBillId  当前单据id
     * @param sourceEntity 来源单据实体
     * @param srcBillId    来源单据id
     */
    public static void deleteBotpRation(String currEntity, Long currBillId, String sourceEntity, Long srcBillId) {
        // 当前单据的存款申请单已不是该来源单据时才删除关联关系
        boolean isDbExists = QueryServiceHelper.exists(currEntity, new QFilter[]{
                new QFilter("id", QCP.equals, currBillId),
                new QFilter("apply", QCP.not_equals, srcBillId)
        });
        // The link is kept when the stored bill still points at srcBillId as its application, or
        // when the bill is not stored.
        if (!isDbExists) {
            return;
        }
        // The BOTP source of sourceEntity type is looked up and only its link to the current bill
        // is removed.
        DynamicObject sourBill = TmcBotpHelper.getSourceBill(currEntity, currBillId, sourceEntity);
        if (EmptyUtil.isNoEmpty(sourBill)) {
            TmcBotpHelper.deleteRation(currEntity, sourBill.getLong("id"), currBillId);
        }
    }

    /**
     * 存款单的顺延后的到期日及方法
     * @param deposit       存款单
     * @param expireDate    原始到期日
     * @return Pair.of调整到期日,调整方式
     */
    public static Pair<Date,AdjustMethodEnum> getAdjustExpireDate(DynamicObject deposit, Date expireDate){
        // A deposit with no work calendars keeps the original expiry date and reports no_adjust.
        DynamicObjectCollection workCalendarCols = deposit.getDynamicObjectCollection("workcalendar");
        if (EmptyUtil.isEmpty(workCalendarCols)) {
            return Pair.of(expireDate,AdjustMethodEnum.no_adjust);
        }
        // The deposit is reloaded as cim_deposit with only work calendars and product factory. The
        // product factory must be set, and its graceadjustrule must name an AdjustMethodEnum
        // constant.
        deposit = TmcDataServiceHelper.loadSingle(deposit.getPkValue(),
                "cim_deposit", "id,workcalendar,productfactory");
        AdjustMethodEnum adjustMethod = AdjustMethodEnum.valueOf(deposit.getDynamicObject("productfactory").getString("graceadjustrule"));
        Date adjustDate = TermHelper.callAdjustSettleDate(deposit.getDynamicObjectCollection("workcalendar"),
                expireDate, adjustMethod);
        return Pair.of(adjustDate,adjustMethod);
    }

}
