/*
 * Sends deposit apply bills to the bank-enterprise service from beforeCommit, while process does
 * nothing. beforeCommit first runs the parent's logic. It then passes all bill ids, with the
 * entity name of the first bill, to EBServiceFacadeImpl.commit. Any result with ERROR or ROLLBACK
 * status leads to a KDBizException carrying the collected messages.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.cim.bussiness.opservice.ebservice.api.EBServiceFacadeImpl;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/**
 * @Description 通知存款申请提交银企服务
 */
public class DepositApplyCommitBeService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bebankstatus");
        selector.add("submittime");
        return selector;
    }

    /**
     * Left empty because the work happens in beforeCommit.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        commit2BeiService(dataEntities);
    }

    /**
     * @Description 提交至对接后台服务
     * @param dataEntities 申请单
     */
    private void commit2BeiService(DynamicObject[] dataEntities) {
        // Primary keys are cast to Long, so bills must have Long keys or the cast fails.
        List<Long> billIdList = Arrays.stream(dataEntities).map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
        EBServiceFacadeImpl ebServiceFacade = new EBServiceFacadeImpl();
        // The entity name comes from the first bill, so the batch must be non-empty and all bills
        // are sent as one entity type.
        List<SyncStatusResult> result = ebServiceFacade.commit("deposit", dataEntities[0].getDataEntityType().getName(), billIdList);
        List<SyncStatusResult> errList = result.stream()
                .filter(o -> o.getStatusCode() == EBResultStatusCode.ERROR || o.getStatusCode() == EBResultStatusCode.ROLLBACK)
                .collect(Collectors.toList());
        StringBuilder errMsg = new StringBuilder();
        for (SyncStatusResult errResult : errList) {
            // Each message is followed by a space. Two failures with messages A and B give the
            // text "A B ".
            errMsg.append(errResult.getErrMsg()).append(' ');
        }
        // A space is appended for every failed result, so the length is non-zero exactly when at
        // least one result failed, even if its message is empty.
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }
    }
}
