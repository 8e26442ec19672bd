/*
 * Prepares deposit initialization bills while they are saved. It assigns a bill number when none
 * is set and copies the hand-entered opening figures into the running fields, which the other
 * initialization services later reset or restore.
 */
package kd.tmc.cim.bussiness.opservice.init;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DepositInitSaveService extends AbstractTmcBizOppService {


    /**
     * Covers each hand-entered field that process reads and each running field it writes.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("amount");
        selector.add("isinit");
        selector.add("handredeemamt");
        selector.add("surplusamount");
        selector.add("redeemamount");
        selector.add("totalamount");
        selector.add("handrevenueamt");
        selector.add("handlastrevenuedate");
        selector.add("lastrevenuedate");
        //计息截止日
        selector.add("handendpredate");
        selector.add("endpreinstdate");
        selector.add("lastredeemdate");
        selector.add("handlastredeemdate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject initBill : dataEntities) {
            if (EmptyUtil.isEmpty(initBill.getString("billno"))) {
                String formId = initBill.getDynamicObjectType().getName();
                // Maps the form id to the entity whose coding rule numbers the bill; any form id
                // not listed falls back to cim_deposit.
                String codeRuleEntity = "";
                switch (formId) {
                    case "cim_noticedeposit_init": codeRuleEntity = "cim_noticedeposit";break;
                    case "ifm_deposit_init": codeRuleEntity = "ifm_deposit";break;
                    case "ifm_noticedeposit_init": codeRuleEntity = "ifm_notice_deposit";break;
                    default: codeRuleEntity = "cim_deposit";break;
                }
                // Needs the org field to be filled, because its id is passed to number generation.
                Object orgId = initBill.getDynamicObject("org").getPkValue();
                String billNo = CodeRuleHelper.generateNumber(codeRuleEntity, TmcDataServiceHelper.newDynamicObject(codeRuleEntity), orgId.toString(), "");
                initBill.set("billno", billNo);
            }
            //在保存初始化单过程中，设置存单中对应的相关字段值
            setInitBillColumn(initBill);
        }
    }


    private void setInitBillColumn(DynamicObject initBill) {
        initBill.set("redeemamount",initBill.getBigDecimal("handredeemamt"));
        // Null amounts count as zero here, and a negative difference is stored as zero. For
        // example, an amount of 100 with 120 hand redeemed gives a surplus of 0, while 100 and 30
        // give 70.
        BigDecimal depAmt = (BigDecimal) Optional.ofNullable(initBill.getBigDecimal("amount")).orElse(BigDecimal.ZERO);
        BigDecimal rerAmt = (BigDecimal) Optional.ofNullable(initBill.getBigDecimal("handredeemamt")).orElse(BigDecimal.ZERO);
        BigDecimal surpAmt = depAmt.subtract(rerAmt);
        initBill.set("surplusamount", surpAmt.compareTo(BigDecimal.ZERO) > 0 ? surpAmt : BigDecimal.ZERO);
        initBill.set("totalamount", initBill.getBigDecimal("handrevenueamt"));
        Date handLastRevDate = initBill.getDate("handlastrevenuedate");
        initBill.set("lastrevenuedate",handLastRevDate);
        Date handIntPreDate = initBill.getDate("handendpredate");
        // With no hand interest cut-off date, the hand last revenue date is used instead; if both
        // are empty, the field is cleared.
        if(EmptyUtil.isEmpty(handIntPreDate)&&EmptyUtil.isNoEmpty(handLastRevDate)){
            handIntPreDate=handLastRevDate;
        }
        initBill.set("endpreinstdate", handIntPreDate);
        initBill.set("lastredeemdate",initBill.getDate("handlastredeemdate"));
    }
}
