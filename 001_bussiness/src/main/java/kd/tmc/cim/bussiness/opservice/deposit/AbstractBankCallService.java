package kd.tmc.cim.bussiness.opservice.deposit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/**
 * 操作提交后逐张调用银企服务的基类
 * <p>
 * Asks the bank about each bill after commit, as commitbe does, and throws the messages of the
 * bills the bank did not take (an error or a rollback) together.
 */
public abstract class AbstractBankCallService extends AbstractTmcBizOppService {

    /** Runs this operation's bank service for one bill and gives its result. */
    protected abstract EBResult callBank(DynamicObject bill);

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        StringBuilder errMsg = new StringBuilder();
        for (DynamicObject bill : dataEntities) {
            EBResult result = callBank(bill);
            if (result.getStatusCode() == EBResultStatusCode.ERROR || result.getStatusCode() == EBResultStatusCode.ROLLBACK) {
                errMsg.append(result.getErrMsg()).append(' ');
            }
        }
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }
    }
}
