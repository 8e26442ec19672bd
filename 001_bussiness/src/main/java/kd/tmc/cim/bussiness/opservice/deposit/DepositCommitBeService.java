/*
 * Sends audited online deposit bills to the bank-enterprise link. A guarded SQL update marks only
 * rows that are audited, use the online channel and still have a blank bank status, and it fails
 * the whole operation unless every bill matched. afterProcess then commits the bills through the
 * service facade and throws with the joined messages of any result that errored or rolled back.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.cim.bussiness.opservice.ebservice.api.EBServiceFacadeImpl;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/**
 * @Description 存款提交银企联
 */
public class DepositCommitBeService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Adds the two fields that the direct SQL update sets.
        selector.add("bebankstatus");
        selector.add("submittime");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> idList = Arrays.stream(dataEntities).map(s -> (Long) s.getPkValue()).collect(Collectors.toList());
        // The table name comes from the first bill's entity alias, so every bill in the batch has
        // to live in that table.
        String tableName = dataEntities[0].getDataEntityType().getAlias();
        // The ids are built into the IN list as text, while the status, time, channel and bill
        // status are bound as parameters. Only rows whose bank status is a single space are
        // updated.
        String sql = "update " + tableName + " set fbebankstatus = ?, fsubmittime = ? where fid in ("
                + TmcBusinessBaseHelper.idListToString(idList) + ") and ftradechannel = ? and fbillstatus = ?  and fbebankstatus = ' ' ";
        // One parameter set is passed, so result holds a single update count.
        int[] result = DB.executeBatch(DBRouteConst.TMC, sql, Collections.singletonList(new Object[]
                {BeBillStatusEnum.OS.getValue(), new Date(), "online", BillStatusEnum.AUDIT.getValue()}));
        // Example: three bills where one was already sent update only two rows; 2 is not 3, so the
        // operation fails.
        if (result.length < 1 || result[0] != idList.size()) {
            throw new KDBizException(ResManager.loadKDString("有未完成的存款业务单据, 不允许再次提交银企。", "DepositCommitBeService_0",
                    "tmc-cim-business", new Object[0]));
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // Commits with the business type "deposit" and the entity name of the first bill.
        List<Long> billIdList = Arrays.stream(dataEntities).map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
        List<SyncStatusResult> result = new EBServiceFacadeImpl().commit("deposit", dataEntities[0].getDataEntityType().getName(), billIdList);
        // Only ERROR and ROLLBACK results count as failures; any other status is ignored.
        List<SyncStatusResult> errList = result.stream().filter(o -> o.getStatusCode() == EBResultStatusCode.ERROR || o.getStatusCode() == EBResultStatusCode.ROLLBACK).collect(Collectors.toList());
        StringBuilder errMsg = new StringBuilder();
        for (SyncStatusResult errResult : errList) {
            // Messages are joined with a space, so every failing bill's reason appears in one
            // exception.
            errMsg.append(errResult.getErrMsg()).append(' ');
        }
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }
    }
}
