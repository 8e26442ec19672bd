/*
 * Completes revenue bills produced by pushes from deposit-related bills. afterConvert reads the
 * option variable const_operate_var to choose how each bill is filled: from a release bill for a
 * whole redemption, from a redeposit at expiry, from batch interest passed in as JSON, by
 * automatic generation, or, by default, by accruing interest on the source deposit. Every path
 * ends in calcRealRate, which derives realrate from actpreinstamt and the entry rows, so each path
 * must leave those two set. The option map is the shared input: dates, flags, amounts and the
 * release bill id all travel through it as strings.
 */
package kd.tmc.cim.formplugin.convert;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款处理下推收益单自定义插件
 * 
 */
public class DepositDeal2RevenueConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        String entityName = getTgtMainType().getName();
        ExtendedDataEntity[] dataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(entityName);
        for (ExtendedDataEntity extendData : dataEntities) {

            DynamicObject revenue = extendData.getDataEntity();
            // The same option map from this conversion serves every target bill in the loop.
            Map<String, String> opMap = getOption().getVariables();
            // A missing key becomes "", so the switch falls to the default accrual path instead of
            // throwing on a null switch value.
            String opVar = Optional.ofNullable(opMap.get("const_operate_var")).orElse("");

            switch (opVar) {
                // 整笔赎回-下推
                case "fromRelease":
                    dealByReleaseBill(revenue, opMap);
                    break;
                // 到期转存-下推
                case "fromRedeposit":
                    dealByRedepositBill(revenue, opMap);
                    break;
                // 批量生成
                case "fromBatch":
                    dealByBatchBill(revenue, opMap);
                    break;
                // 自动生成收益单
                case "fromAutoRevenue":
                    dealByAutoRevenue(revenue, opMap);
                    break;
                // 利息单的生成计提按钮-下推
                default:
                    dealByClickRevenueButton(revenue, opMap);
                    break;
            }
            // 计算实付收益利率
            calcRealRate(revenue);
        }
    }

    /**
     * 利息单面板点击计提按钮生成收益单
     * <p>
     * 备注：同时承接到期转存，初始化收益单特殊处理
     */
    private void dealByClickRevenueButton(DynamicObject revenue, Map<String, String> opMap) {

        // 存款单
        DynamicObject deposit = TmcDataServiceHelper.loadSingle(revenue.getLong("sourcebillid"),
            "cim_deposit");
        // 基准开始日
        Date startDate = DepositHelper.getIntCalcStartDate(deposit);
        // This start date is replaced further down when the push comes from an initialization
        // bill.
        revenue.set("prestartdate", startDate);
        // 默认计息截止日期为业务日期，否则为系统日期
        Date endDate = Optional.ofNullable(revenue.getDate("bizdate")).orElseGet(DateUtils::getCurrentDate);
        // 此时结束日期异常，给一个开始日期的下一天，避免校验开始日期>结束日期。
        if (endDate.compareTo(startDate) < 0) {
            // Keeps the end date after the start, e.g. start on the 10th with bizdate on the 5th
            // sets bizdate and the end date to the 11th.
            revenue.set("bizdate", DateUtils.getNextDay(startDate, 1));
            endDate = revenue.getDate("bizdate");
        }

        // 初始化单据下推，通过参数传递计息截止日期
        String fromInitFlag = opMap.get("FROM_INIT_BILL");
        // Any non-empty FROM_INIT_BILL value marks an initialization push.
        if (EmptyUtil.isNoEmpty(fromInitFlag)) {
            // Initialization accrues from the deposit's intdate rather than from the computed
            // start.
            startDate = deposit.getDate("intdate");
            revenue.set("prestartdate", startDate);
            // 初始化单上面 上次收益截止日期为空
            revenue.set("lastrevenuedate", null);

            // This path parses bizdate as yyyyMMdd, while the other paths expect yyyy-MM-dd; it
            // replaces any end date chosen above.
            endDate = DateUtils.stringToDate(opMap.get("bizdate"), "yyyyMMdd");
            revenue.set("bizdate", endDate);
            revenue.set("isinit", true);
            // 收益主营类型取参数传入值
            revenue.set("revenuesort", opMap.get("revenuesort"));
        }

        // 本息转存时，收款账户取存款单的账户
        String expireRedeposit = opMap.get("expireredeposit");
        // Only a principal-and-interest redeposit takes the receiving account from the deposit;
        // otherwise the mapped account stays.
        if (EmptyUtil.isNoEmpty(expireRedeposit) && ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue().equals(expireRedeposit)) {
            revenue.set("recaccountf7", deposit.getDynamicObject("finaccountf7"));
            revenue.set("recaccount", deposit.getString("finaccount"));
        }

        // 利息的计提
        IntBillInfo intBillInfo = DepositHelper.calcDepositBillInt(deposit, startDate, endDate);
        // The entry rows are filled from the interest computed for the chosen start and end dates.
        DepositHelper.setRevenueEntry(revenue, intBillInfo);

        // Set after setRevenueEntry, so for initialization the passed actual amount is the one
        // left on the bill.
        if (EmptyUtil.isNoEmpty(fromInitFlag)) {
            revenue.set("actpreinstamt", opMap.get("actpreinstamt"));
        }
    }

    /**
     * 整笔赎回, 解活单下推生成收益单
     */
    private void dealByReleaseBill(DynamicObject revenue, Map<String, String> opMap) {
        // 单据状态 初始化为提交
        revenue.set("billstatus", BillStatusEnum.SUBMIT.getValue());
        // 记录解活单id
        revenue.set("srcreleaseid", opMap.get("srcreleaseid"));
        // 记录业务日期
        revenue.set("bizdate", DateUtils.stringToDate(opMap.get("bizdate"), "yyyy-MM-dd"));
        // 收益主营 为整笔赎回
        revenue.set("revenuesort", RevenueSortEnum.redeem_revenue.getValue());
        // 如果是初始化单据下推 标识为初始化单据
        if (EmptyUtil.isNoEmpty(opMap.get("ishistorybuild"))) {
            // Any non-empty ishistorybuild value marks the bill as built from history.
            revenue.set("ishistorybuild", true);
        }

        // 同步信息 解活单 - >> 收益单
        DynamicObject releaseBill = TmcDataServiceHelper.loadSingle(opMap.get("srcreleaseid"), "cim_release");
        // The release bill is loaded by the srcreleaseid option, and its rates, amounts, account
        // and entries then replace what field mapping set.
        cloneReleaseEntry2RevenueEntry(releaseBill, revenue);

        // 处理二开扩展字段
        dealSdkForRelease2Revenue(revenue, opMap);
    }

    /**
     * 利息单到期转存, 生成收益单
     */
    private void dealByRedepositBill(DynamicObject revenue, Map<String, String> opMap) {
        // 单据状态 初始化为提交
        revenue.set("billstatus", BillStatusEnum.SUBMIT.getValue());
        // 记录业务日期
        revenue.set("bizdate", DateUtils.stringToDate(opMap.get("bizdate"), "yyyy-MM-dd"));
        // 收益主营 为利息单到期转存
        revenue.set("revenuesort", RevenueSortEnum.redeposit_revenue.getValue());

        String expireRedeposit = opMap.get("expireredeposit");
        // Any principal-and-interest value is stored as PRINCIPALINTREDEPOSIT; everything else,
        // including no value, becomes principal-only. The account switch in
        // dealByClickRevenueButton reads the raw option, not this field.
        if (EmptyUtil.isNoEmpty(expireRedeposit) && ExpireRedepositTypeEnum.isPrincipalInt(expireRedeposit)) {
            revenue.set("expireredeposit", ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue());
        } else {
            revenue.set("expireredeposit", ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getValue());
        }

        // 如果是初始化生成需要做如下特殊处理
        if (EmptyUtil.isNoEmpty(opMap.get("ishistorybuild"))) {
            revenue.set("ishistorybuild", true);
        }

        // 复用计提收益的处理
        dealByClickRevenueButton(revenue, opMap);

        // Only a positive amount overrides the accrued one: "0" keeps the computed value, and a
        // non-numeric string makes new BigDecimal throw NumberFormatException.
        String actInstAmt = opMap.get("actpreinstamt");
        if (EmptyUtil.isNoEmpty(actInstAmt) && new BigDecimal(actInstAmt).compareTo(BigDecimal.ZERO) > 0) {
            revenue.set("actpreinstamt", opMap.get("actpreinstamt"));
        }
    }

    /**
     * 1、获取实体下推传递过来的利息信息
     * <p>
     * 2、将利息信息设置到收益单上
     */
    private void dealByBatchBill(DynamicObject revenue, Map<String, String> opMap) {
        String tag = opMap.get("intdetail_tag");
        // intdetail_tag carries the already computed interest as JSON, so no accrual runs on this
        // path.
        IntBillInfo intBillInfo = (IntBillInfo) SerializationUtils.fromJsonString(tag, IntBillInfo.class);

        // The batch path takes its date from revenuedate, not bizdate.
        revenue.set("bizdate", DateUtils.stringToDate(opMap.get("revenuedate"), "yyyy-MM-dd"));

        DepositHelper.setRevenueEntry(revenue, intBillInfo);
        // The actual amount comes from actualinstamt, which is a different key from the
        // actpreinstamt used by the other paths.
        revenue.set("actpreinstamt", opMap.get("actualinstamt"));
    }

    /**
     * 自动生成收益单
     */
    private void dealByAutoRevenue(DynamicObject revenue, Map<String, String> opMap) {

        // 设置计提及预计收益
        Date planRevDate = DateUtils.stringToDate(opMap.get("bizdate"), "yyyy-MM-dd");
        revenue.set("bizdate", planRevDate);

        // 收益主营 无单
        revenue.set("revenuesort", RevenueSortEnum.revenue.getValue());

        // 存款单
        DynamicObject depositBill = TmcDataServiceHelper
            .loadSingle(revenue.getLong("sourcebillid"), "cim_deposit");

        // 分录计息
        DynamicObjectCollection revenueEntry = revenue.getDynamicObjectCollection("entrys");
        // Clears the mapped rows, so only the rows computed here remain.
        revenueEntry.clear();
        // Accrues from the deposit's interest start date up to the planned revenue date.
        IntBillInfo intBillInfo = DepositHelper.calcDepositBillInt(depositBill, DepositHelper.getIntCalcStartDate(depositBill), planRevDate);

        // With no interest details the entries stay empty and the amounts keep their mapped
        // values, so calcRealRate then clears realrate.
        if (EmptyUtil.isEmpty(intBillInfo) || EmptyUtil.isEmpty(intBillInfo.getDetails())) {
            return;
        }
        List<IntBillDetailInfo> details = intBillInfo.getDetails();
        for (IntBillDetailInfo detail : details) {
            // Each interest detail becomes one entry row, field for field.
            DynamicObject revenueRow = revenueEntry.addNew();
            revenueRow.set("inststartdate", detail.getBeginDate());
            revenueRow.set("instenddate", detail.getEndDate());
            revenueRow.set("instdays", detail.getDays());
            revenueRow.set("instprincipalamt", detail.getPrinciple());
            revenueRow.set("rate", detail.getRate());
            revenueRow.set("ratetrandays", detail.getBasisDay());
            revenueRow.set("instamt", detail.getAmount());
        }
        // 设置预计开始日期与结束日期
        revenue.set("prestartdate", details.get(0).getBeginDate());
        // The expected span runs from the first detail's begin date to the last detail's end date,
        // in list order.
        revenue.set("prestenddate", details.get(details.size() - 1).getEndDate());

        BigDecimal planAmt = intBillInfo.getAmount();
        //预计收益金额等于实际收益金额
        revenue.set("predictpreinstamt", planAmt);
        // An automatic revenue bill records the same amount as both its predicted and its actual
        // revenue.
        revenue.set("actpreinstamt", planAmt);
    }

    /**
     * 解活单的分录克隆到收益单上
     *
     * @param releaseBill 解活单
     * @param revenue     收益单
     */
    private void cloneReleaseEntry2RevenueEntry(DynamicObject releaseBill, DynamicObject revenue) {
        revenue.set("demandrate", releaseBill.getBigDecimal("demandrate"));
        revenue.set("predictpreinstamt", releaseBill.getBigDecimal("predictinstamt"));
        // The actual revenue amount is the release bill's realrevenue, which calcRealRate later
        // uses.
        revenue.set("actpreinstamt", releaseBill.getBigDecimal("realrevenue"));

        revenue.set("combineinst", releaseBill.getBoolean("combineinst"));
        // 收款账户取解活单的账户
        DynamicObject releaseRecAcct = releaseBill.getDynamicObject("finaccountf7");
        // The account is replaced only when the release bill has one; recaccount takes that
        // account's number.
        if (EmptyUtil.isNoEmpty(releaseRecAcct)) {
            revenue.set("recaccountf7", releaseRecAcct);
            revenue.set("recaccount", releaseRecAcct.getString("number"));
        }

        DynamicObjectCollection revenueEntry = revenue.getDynamicObjectCollection("entrys");
        // The mapped rows are dropped so the revenue entries mirror the release entries exactly.
        revenueEntry.clear();

        DynamicObjectCollection releaseEntry = releaseBill.getDynamicObjectCollection("entrys");
        // With no release entries, the revenue has no rows and its expected dates keep their
        // mapped values.
        if (EmptyUtil.isEmpty(releaseEntry)) {
            return;
        }
        for (DynamicObject releaseRow : releaseEntry) {
            DynamicObject revenueRow = revenueEntry.addNew();
            // The release entry's e-prefixed fields map one to one onto the revenue entry's
            // fields.
            revenueRow.set("inststartdate", releaseRow.getDate("estartdate"));
            revenueRow.set("instenddate", releaseRow.getDate("eenddate"));
            revenueRow.set("instdays", releaseRow.getInt("edays"));
            revenueRow.set("instprincipalamt", releaseRow.getBigDecimal("efinamount"));
            revenueRow.set("rate", releaseRow.getBigDecimal("eplanrevenue"));
            revenueRow.set("ratetrandays", releaseRow.getInt("econvertdays"));
            revenueRow.set("instamt", releaseRow.getBigDecimal("erevenueamount"));
        }
        // 设置预计开始日期与结束日期
        revenue.set("prestartdate", ((DynamicObject) releaseEntry.get(0)).getDate("estartdate"));
        // The expected span runs from the first row's start date to the last row's end date, in
        // entry order.
        revenue.set("prestenddate",
            ((DynamicObject) releaseEntry.get(releaseEntry.size() - 1)).getDate("eenddate"));
    }

    /**
     * 计算实付收益利率并进行设置
     *
     * @param revenue 收益单
     */
    private void calcRealRate(DynamicObject revenue) {
        // 实际收益金额
        BigDecimal revenueAmt = revenue.getBigDecimal("actpreinstamt");
        // 收益分录
        DynamicObjectCollection rows = revenue.getDynamicObjectCollection("entrys");
        // If either the amount or the rows are missing, realrate is cleared to null instead of
        // keeping a mapped value.
        if (EmptyUtil.isAnyoneEmpty(revenueAmt, rows)) {
            revenue.set("realrate", null);
            return;
        }
        BigDecimal realRate = DepositHelper.calcRealRate(rows, revenueAmt);
        revenue.set("realrate", realRate);
    }


    /**
     * 处理解活单下推收益单的SDK扩展
     *
     * @param revenue 收益单
     * @param opMap   参数
     */
    private void dealSdkForRelease2Revenue(DynamicObject revenue, Map<String, String> opMap) {
        // 处理自定义插件需要回传的扩展属性
        String sdkStr = opMap.get("SecondDevFieldVal");
        // Without extension values nothing more is set.
        if (EmptyUtil.isEmpty(sdkStr)) {
            return;
        }
        // Expects a JSON object that maps property names on the revenue bill to their values.
        Map<String, Object> sdkMap = JSON.parseObject(sdkStr, Map.class);
        for (Map.Entry<String, Object> propVal : sdkMap.entrySet()) {
            String keyProp = propVal.getKey();
            Object value = propVal.getValue();
            // Gives null for an unknown name, which then falls to the plain set below.
            DynamicProperty property = revenue.getDynamicObjectType().getProperty(keyProp);

            try {
                // For a base-data property, the value is treated as a primary key and the loaded
                // object is stored.
                if (property instanceof BasedataProp) {
                    // 基础资料类型
                    String baseEntityId = (((BasedataProp) property).getBaseEntityId());
                    DynamicObject ActVal = TmcDataServiceHelper.loadSingle(value, baseEntityId);
                    // 单据字段的值 为DynamicObject类型
                    revenue.set(keyProp, ActVal);
                } else {
                    revenue.set(keyProp, value);
                }
            } catch (Exception e) {
                // Any failure here, including a failed base-data load, is reported as the property
                // being absent from the bill.
                throw new KDBizException(String.format(
                    ResManager.loadKDString("该单据中没有%s属性。", "DepositDeal2RevenueConvertPlugin_1", "tmc-cim-formplugin", new Object[0]),
                    keyProp));
            }

        }
    }
}
