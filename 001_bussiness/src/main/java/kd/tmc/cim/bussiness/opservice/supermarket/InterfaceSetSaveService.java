/*
 * Saves the interface chosen for a bank category into T_CIM_INTERFACESET, keeping one row per
 * category. process reads bankcate and interface from the first entity only and asks getPkIdFromDB
 * for an existing row id. It then updates that row or inserts a new one, stamping the current user
 * and time, inside a new transaction.
 */
package kd.tmc.cim.bussiness.opservice.supermarket;

import java.sql.ResultSet;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class InterfaceSetSaveService  extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        DynamicObject interBill = dataEntities[0];
        DynamicObject bankCate = interBill.getDynamicObject("bankcate");
        String faceNumber = interBill.getString("interface");
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        try(TXHandle tx= TX.requiresNew()) {
            // bankcate is required: if it is null, getLong here throws a NullPointerException.
            long bankCateId = bankCate.getLong("id");
            //获取接口设置表ID
            Long pkId = getPkIdFromDB(bankCateId);
            // getPkIdFromDB returns 0 when no row exists, so 0 selects the insert branch.
            if(pkId>0){
                String updateStr = "UPDATE T_CIM_INTERFACESET SET FINTERFACE=?," +
                        "FMODIFIERID=?,FMODIFYTIME=? WHERE FID=?";
                TmcDataServiceHelper.execute(DBRouteConst.TMC,updateStr, new Object[] {faceNumber,currUserId,currDate,pkId});
            }
            else{
                String insertStr = "INSERT INTO T_CIM_INTERFACESET (FID,FBANKCATE,FINTERFACE,FMODIFIERID,FMODIFYTIME) VALUES (?,?,?,?,?)";
                // A new long id is generated under the cim_interfaceset key, and only for the
                // insert.
                pkId = DB.genLongId("cim_interfaceset");
                TmcDataServiceHelper.execute(DBRouteConst.TMC,insertStr, new Object[] {pkId, bankCateId, faceNumber,currUserId,currDate});
            }
        }
    }

    private Long getPkIdFromDB(long bankcate) {
        String queryStr = "SELECT FID FROM T_CIM_INTERFACESET WHERE FBANKCATE=?";
        Long pkId = DB.query(DBRouteConst.TMC, queryStr, new Object[]{bankcate}, new ResultSetHandler<Long>() {

            @Override
            public Long handle(ResultSet resultSet) throws Exception {
                // Starts at 0 so that an empty result means no row. If several rows match, the
                // loop keeps the FID of the last one read.
                Long fid = 0L;
                while (resultSet.next()) {
                    fid = resultSet.getLong(1);
                }
                return fid;
            }

        });
        return pkId;
    }
}
