package kd.tmc.cim.bussiness.opservice.finsubscribe;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.cim.bussiness.opservice.deposit.DepositCommitBeService;
import kd.tmc.cim.bussiness.opservice.ebservice.api.EBServiceFacadeImpl;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/**
 * 理财申购、赎回提交银企: marks the online, audited, unsent bills as sent as the deposits' commit
 * does, then sends them through EBServiceFacadeImpl's "finsubscribe" branch
 * (FinSubscribeOnlineService) after commit; the messages of the bills the bank did not take are
 * thrown together.
 */
public class FinSubscribeCommitBeService extends DepositCommitBeService {

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        List<Long> billIdList = Arrays.stream(dataEntities).map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
        List<SyncStatusResult> result = new EBServiceFacadeImpl().commit("finsubscribe", dataEntities[0].getDataEntityType().getName(), billIdList);
        StringBuilder errMsg = new StringBuilder();
        for (SyncStatusResult errResult : result) {
            if (errResult.getStatusCode() == EBResultStatusCode.ERROR || errResult.getStatusCode() == EBResultStatusCode.ROLLBACK) {
                errMsg.append(errResult.getErrMsg()).append(' ');
            }
        }
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }
    }
}
