/*
 * Checks, for each bill being saved, that the subscription amount ceiling is not below its floor
 * and that the redemption ceiling is not below its floor. getSelector adds the four bound fields
 * to the inherited field list so they are loaded before validate runs. validate passes each entity
 * through both checks in turn, so one bill can collect two errors. A check is skipped when either
 * of its bounds is empty.
 */
package kd.tmc.cim.bussiness.validate.supermarket;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class MarketCmbSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Appending to the inherited list, rather than returning a new one, keeps loading the
        // fields the base validator needs.
        List<String> selector = super.getSelector();
        selector.add("cmb_subamtceil");
        selector.add("cmb_subamtfloor");
        selector.add("cmb_redeemceil");
        selector.add("cmb_redeemfloor");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject cmbBill = (DynamicObject)extData.getDataEntity();
            validateSubAmtRelation(extData,cmbBill);
            validateRedeemAmtRelation(extData,cmbBill);
        }
    }

    private void validateSubAmtRelation(ExtendedDataEntity extData, DynamicObject cmbBill) {
        BigDecimal subAmtCeil = cmbBill.getBigDecimal("cmb_subamtceil");
        BigDecimal subAmtFloor = cmbBill.getBigDecimal("cmb_subamtfloor");
        // If EmptyUtil reports either bound empty, there is no pair to compare and the bill passes
        // this check.
        if(EmptyUtil.isAnyoneEmpty(subAmtCeil,subAmtFloor)){
            return;
        }
        // Equal bounds pass: a ceiling of 100 with a floor of 500 gives compareTo -1 and fails,
        // while 500 with 500 gives 0 and passes. compareTo ignores scale, so 100.00 and 100 count
        // as equal.
        if(subAmtCeil.compareTo(subAmtFloor)<0){
            String errMsg = ResManager.loadKDString("申购金额上限不能小于申购金额下限。", "MarketCmbSaveValidator_1", "tmc-cim-business", new Object[0]);
            addErrorMessage(extData, errMsg);
            // The message also goes to the shared validate result, so when several bills fail, the
            // last message written stays there.
            getValidateResult().setMessage(errMsg);
        }
    }

    private void validateRedeemAmtRelation(ExtendedDataEntity extData, DynamicObject cmbBill) {
        BigDecimal redeemAmtCeil = cmbBill.getBigDecimal("cmb_redeemceil");
        BigDecimal redeemAmtFloor = cmbBill.getBigDecimal("cmb_redeemfloor");
        if(EmptyUtil.isAnyoneEmpty(redeemAmtCeil,redeemAmtFloor)){
            return;
        }
        // Applies the same rule and the same boundary behaviour as the subscription check.
        if(redeemAmtCeil.compareTo(redeemAmtFloor)<0){
            String errMsg = ResManager.loadKDString("赎回上限不能小于赎回下限。", "MarketCmbSaveValidator_2", "tmc-cim-business", new Object[0]);
            addErrorMessage(extData, errMsg);
            getValidateResult().setMessage(errMsg);
        }
    }
}
