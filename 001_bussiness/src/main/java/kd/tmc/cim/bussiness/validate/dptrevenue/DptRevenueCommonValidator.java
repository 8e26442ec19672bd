/*
 * Stops any operation this validator is attached to on a cim_dptrevenue bill whose data source is
 * "ifm", and tells the user to use the internal deposit revenue list instead. The operation's name
 * is read once and put into the message, so the same check can serve several operations. Bills of
 * any other entity type pass whatever their data source.
 */
package kd.tmc.cim.bussiness.validate.dptrevenue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description: 存款收益处理单通用校验
 */
public class DptRevenueCommonValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        final List<String> selector = super.getSelector();
        selector.add("datasource");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        final String operationName = getOperationName();
        for(final ExtendedDataEntity extendedDataEntity : dataEntity){
            DynamicObject revenue = extendedDataEntity.getDataEntity();
            String dataSource = revenue.getString("datasource");
            // Both the entity name and the data source must match for the error; either one alone
            // passes.
            if (StringUtils.equals(revenue.getDynamicObjectType().getName(), "cim_dptrevenue")
                    && StringUtils.equals(dataSource, "ifm")){
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("该存款收益处理单的存款机构为结算中心，%s失败，请在内部存款收益处理列表进行操作。", "DptRevenueCommonValidator_0",
                                "tmc-cim-business", operationName));
            }
        }
    }

}
