/*
 * Posts historical downstream bills for deposit initialization bills without running their submit
 * or audit operations. process first pushes one release bill for each bill with a hand redeem
 * amount, saves it and writes the audited status directly. It then builds revenue bills for each
 * bill with a hand revenue amount, marks them all audited in one save and recomputes each deposit
 * bill's revenue project entry. Last, it derives the hand last redeem date from the hand last
 * revenue date.
 */
package kd.tmc.cim.bussiness.opservice.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.helper.DepositInitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Triple;

/**
 * @Description: 定期存款初始化单历史数据更新
 */
public class DepositInitHistoryUpdateService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // Includes both hand-entered dates, which the filters in process and the date derivation
        // read.
        List<String> selector = super.getSelector();
        selector.add("handredeemamt");
        selector.add("handrevenueamt");
        selector.add("amount");
        selector.add("redeemamount");
        selector.add("lastredeemdate");
        selector.add("surplusamount");
        selector.add("totalamount");
        selector.add("lastrevenuedate");
        selector.add("handlastrevenuedate");
        selector.add("handlastredeemdate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Needs at least one bill. The order is release bills, then revenue bills, then the date
        // update, which reloads cim_deposit by id.
        Triple<String, String, String> entityTriple = DepositInitHelper.getEntityTriple(dataEntities[0].getDynamicObjectType().getName());
        dealInitReleaseBill(dataEntities, entityTriple);
        dealInitRevenueBill(dataEntities, entityTriple);
        updateHandLastRedeemDate(dataEntities);
    }

    private void updateHandLastRedeemDate(DynamicObject[] dataEntities) {
        // Only bills with both a hand redeem amount and a hand last revenue date are updated,
        // because the redeem date is derived from the revenue date.
        Object[] initBillIds =  Arrays.stream(dataEntities).filter(r -> EmptyUtil.isNoEmpty(r.getBigDecimal("handredeemamt"))&&EmptyUtil.isNoEmpty(r.getDate("handlastrevenuedate"))).map(r -> r.getPkValue()).toArray();
        if (EmptyUtil.isEmpty(initBillIds)) {
            return;
        }
        DynamicObject[] depositBills = TmcDataServiceHelper.load("cim_deposit","handlastredeemdate,handlastrevenuedate,lastredeemdate",
                new QFilter[]{new QFilter("id", "in", initBillIds)},"");
        for (DynamicObject initBill : depositBills) {
            // For example, a last revenue day on the 14th gives a redeem day on the 15th.
            Date handLastRedeemDay=DateUtils.getNextDay(initBill.getDate("handlastrevenuedate"),1);
            //到期日为最后计息日的后一天
            initBill.set("handlastredeemdate",handLastRedeemDay);
            //没有到期日时，同步为手工到期日
            if(EmptyUtil.isEmpty(initBill.getDate("lastredeemdate"))){
                // An existing last redeem date is kept; only an empty one is overwritten.
                initBill.set("lastredeemdate",handLastRedeemDay);
            }
        }
        // Saved directly with SaveServiceHelper, not through an operation.
        SaveServiceHelper.save(depositBills);
    }

    private void dealInitReleaseBill(DynamicObject[] dataEntities, Triple<String, String, String> entityTriple) {
        Object[] needReleaseIds =  Arrays.stream(dataEntities).filter(r -> EmptyUtil.isNoEmpty(r.getBigDecimal("handredeemamt"))).map(r -> r.getPkValue()).toArray();
        if (EmptyUtil.isEmpty(needReleaseIds)) {
            return;
        }
        DynamicObject[] depositBills = TmcDataServiceHelper.load(needReleaseIds,
                MetadataServiceHelper.getDataEntityType(entityTriple.getLeft()));
        for (DynamicObject depositBill : depositBills) {
            produceReleaseBill(depositBill, entityTriple);
        }
    }

    private void dealInitRevenueBill(DynamicObject[] dataEntities, Triple<String, String, String> entityTriple) {
        Object[] needRevenueIds =  Arrays.stream(dataEntities).filter(r -> EmptyUtil.isNoEmpty(r.getBigDecimal("handrevenueamt"))).map(r -> r.getPkValue()).toArray();
        if (EmptyUtil.isEmpty(needRevenueIds)) {
            return;
        }
        DynamicObject[] depositBills = TmcDataServiceHelper.load(needRevenueIds,
                MetadataServiceHelper.getDataEntityType(entityTriple.getLeft()));
        // Collects the ids of every revenue bill generated across all deposit bills, so they can
        // be updated in one load and one save.
        List<Object> revenueIdList = new ArrayList<>(dataEntities.length);
        //先生成收益单，再统一过账
        for (DynamicObject depositBill : depositBills) {
            produceRevenueBill(depositBill, entityTriple,revenueIdList);
        }
        //对生成的历史收益单统一过账
        DynamicObject[] revenueBills = TmcDataServiceHelper.load("cim_dptrevenue", "billstatus",
                new QFilter[]{new QFilter("id", "in", revenueIdList)});
        for (DynamicObject revenueBill : revenueBills) {
            // The status is written straight to the audit value and saved, so no submit or audit
            // operation runs for these bills.
            revenueBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        }
        SaveServiceHelper.save(revenueBills);
        //统一重计存单的收益项目分录并保存
        for (DynamicObject depositBill : depositBills) {
            // Runs after the revenue bills are saved as audited, with "add"; the deposit bills are
            // then saved together.
            DepositHelper.resetRevenueProjectEntry(depositBill,"add");
        }
        SaveServiceHelper.save(depositBills);

    }

    private void produceReleaseBill(DynamicObject depositBill, Triple<String, String, String> entityTriple) {
        // There is no emptiness check on the hand redeem amount here, because the caller already
        // filtered on it. Only the first pushed bill is filled in, though the save gets the whole
        // pushed array.
        DynamicObject[] releaseBills = TmcBotpHelper.push(depositBill,entityTriple.getMiddle());
        DynamicObject releaseBill = releaseBills[0];
        Date lastRevenueDate = depositBill.getDate("handlastrevenuedate");
        Date lastRedeemDate=DateUtils.getNextDay(lastRevenueDate,1);
        //到期日为最后计息日的后一天
        DepositInitHelper.setReleaseInitBill(releaseBill, depositBill,lastRedeemDate, entityTriple.getLeft());
        // After the helper fills the bill, its last redeem date is cleared and its surplus is set
        // to the deposit's full amount, replacing any value the helper gave these fields.
        releaseBill.set("lastredeemdate",null);
        releaseBill.set("surplusamount",depositBill.getBigDecimal("amount"));
        OperateOption option=OperateOption.create();
        OperationResult saveResult = TmcOperateServiceHelper.execOperate("save", entityTriple.getMiddle(), releaseBills, option);
        // Only the ids the save reports as successful are reloaded and set to audited status.
        DynamicObject[] dbReleaseBills= TmcDataServiceHelper.load(entityTriple.getMiddle(),"billstatus",
                new QFilter[]{new QFilter("id", "in",saveResult.getSuccessPkIds())});
        for(DynamicObject dbRelease:dbReleaseBills){
            dbRelease.set("billstatus",BillStatusEnum.AUDIT.getValue());
        }
        SaveServiceHelper.save(dbReleaseBills);

    }

    private void produceRevenueBill(DynamicObject depositBill, Triple<String, String, String> entityTriple,List<Object> revenueIdList) {
        OperateOption option=OperateOption.create();
        // This option variable is passed to the helper that generates the revenue bills. The
        // returned ids are added to the shared list instead of being submitted here.
        option.setVariableValue("pass_pushrevenue_validate","true");
        List<Object> list=DepositInitHelper.setRevenueInitBill(depositBill, depositBill.getBigDecimal("handrevenueamt"),entityTriple.getRight(),option);
        revenueIdList.addAll(list);
    }
}
