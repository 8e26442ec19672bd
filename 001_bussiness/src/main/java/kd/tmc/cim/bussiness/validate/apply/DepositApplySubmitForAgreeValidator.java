/*
 * Blocks submission of agreement-type deposit applications that have no bank account. getSelector
 * adds applytype and bankacct to the loaded fields, and validate adds an error for each bill whose
 * type is agreement and whose account is empty.
 */
package kd.tmc.cim.bussiness.validate.apply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款申请（协定）提交
 *
 */
public class DepositApplySubmitForAgreeValidator extends AbstractTmcBizOppValidator{

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("applytype");
		selector.add("bankacct");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for(ExtendedDataEntity extData : dataEntity){
			DynamicObject apply = (DynamicObject) extData.getDataEntity();
			// Other application types pass whatever the account field holds.
			if(DepositApplyTypeEnum.isAgree(apply.getString("applytype"))
					&& EmptyUtil.isEmpty(apply.getDynamicObject("bankacct"))){
				this.addErrorMessage(extData,
						ResManager.loadKDString("协定账号不能为空。","DepositApplySubmitForAgreeValidator_1", "tmc-cim-business"));
			}
		}
	}
}
