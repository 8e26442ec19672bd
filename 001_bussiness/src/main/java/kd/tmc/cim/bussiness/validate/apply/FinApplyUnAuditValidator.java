/*
 * Blocks unaudit of a finance application while a downstream subscription or redemption bill
 * exists in a status other than saved. For each entity it looks up one cim_finsubscribe and one
 * cim_redeem target bill through TmcBotpHelper. The two checks are independent, so one entity can
 * receive both errors.
 */
package kd.tmc.cim.bussiness.validate.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财申请反审核校验器
 */
public class FinApplyUnAuditValidator extends AbstractTmcBizOppValidator {

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for (ExtendedDataEntity extendedDataEntity : dataEntity) {
			DynamicObject finApply = extendedDataEntity.getDataEntity();
			// A missing target bill or one still in SAVE status passes, and any other billstatus
			// adds the error.
			DynamicObject finSubscribe = TmcBotpHelper.getTargetBill("cim_finapply", finApply.getPkValue(), "cim_finsubscribe");
			if (EmptyUtil.isNoEmpty(finSubscribe)) {
				if (!StringUtils.equals(finSubscribe.getString("billstatus"), BillStatusEnum.SAVE.getValue())) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("理财业务申请已存在下游理财登记单据，请先删除下游单据再做反审核。",
							"FinApplyDeleteValidator_0", "tmc-cim-business", new Object[0]));
				}
			}
			// This runs even if the subscription check already failed, so both messages can appear
			// together.
			DynamicObject redeem = TmcBotpHelper.getTargetBill("cim_finapply", finApply.getPkValue(), "cim_redeem");
			if (EmptyUtil.isNoEmpty(redeem)) {
				if (!StringUtils.equals(redeem.getString("billstatus"), BillStatusEnum.SAVE.getValue())) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("理财业务申请已存在下游理财赎回单据。请先删除下游单据，再进行反审核。",
							"FinApplyDeleteValidator_1", "tmc-cim-business", new Object[0]));
				}
			}
		}
	}
}
