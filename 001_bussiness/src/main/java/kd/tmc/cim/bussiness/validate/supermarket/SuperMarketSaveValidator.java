/*
 * Blocks saving changes to a market bill that is already stored and whose data source is the
 * online trade channel. getSelector adds datasource to the inherited fields so validate can read
 * it. validate checks each entity on its own and adds one error per blocked bill.
 */
package kd.tmc.cim.bussiness.validate.supermarket;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class SuperMarketSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("datasource");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject marketBill = (DynamicObject)extData.getDataEntity();
            // The block applies only when this field holds exactly the string value of
            // TradeChannelEnum.ONLINE.
            String dataSource = marketBill.getString("datasource");
            // an already saved bill that came from the online channel must not be edited
            if(marketBill.getLong("id")>0 && StringUtils.equals(TradeChannelEnum.ONLINE.getValue(),dataSource)){
                addErrorMessage(extData,
                        ResManager.loadKDString("数据来源为银企互联，不允许修改保存。", "SuperMarketSaveValidator_1", "tmc-cim-business", new Object[0]));
            }
        }
    }
}
