/*
 * Saves the page size from the first entity into one fixed row of T_CIM_PAGEINQUIRYSET, together
 * with the current user and time, inside a new transaction.
 */
package kd.tmc.cim.bussiness.opservice.supermarket;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class PageInquirySetSaveService  extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        DynamicObject dataEntity = dataEntities[0];
        int pageSize = dataEntity.getInt("pagesize");
        // The FID is fixed in the SQL, so no row is ever inserted here. If that row is absent, the
        // update changes nothing.
        String updateStr = "UPDATE T_CIM_PAGEINQUIRYSET SET FPAGESIZE =?,FMODIFIERID=?,FMODIFYTIME=? WHERE FID=1548802534507072520";
        try(TXHandle tx= TX.requiresNew()) {
            long currUserId = RequestContext.get().getCurrUserId();
            TmcDataServiceHelper.execute(DBRouteConst.TMC, updateStr,
                    new Object[]{pageSize, currUserId, new Date()});
        }
    }

}
