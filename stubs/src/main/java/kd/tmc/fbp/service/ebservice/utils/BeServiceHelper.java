// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.service.ebservice.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.EBRequest;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import standin.bank.BankServer;

/** Runs bank-interface services against the bank and maps the bank's status codes. */
public final class BeServiceHelper {

    private BeServiceHelper() {
    }

    /**
     * Maps a status code of the bank ("1" done, "2" in process, "3" failed, anything else
     * unknown) to the bill's bank status.
     */
    public static BeBillStatusEnum transferState(String bankStatus) {
        if (BankServer.SUCCESS.equals(bankStatus)) {
            return BeBillStatusEnum.TS;
        }
        if (BankServer.PROCESSING.equals(bankStatus)) {
            return BeBillStatusEnum.BP;
        }
        if (BankServer.FAIL.equals(bankStatus)) {
            return BeBillStatusEnum.TF;
        }
        return BeBillStatusEnum.NC;
    }

    /**
     * Runs one service: validate and build the request (a failure there is a rollback, since
     * nothing was sent), send it to the bank, and hand the answer to the service. An answer the
     * service cannot handle is reported to it as a bank exception, because the bank has acted.
     */
    public static <T extends EBResult> T execute(IEBService<T> service) {
        String requestText;
        try {
            if (!service.validate()) {
                service.rollback("请求未通过校验，未发送至银企。", null);
                return service.getEBResult();
            }
            service.beforeRequest();
            IEBRequestBuilder builder = service.getRequestBuilder();
            if (builder == null) {
                service.rollback("单据“" + service.getEntityName() + "”没有可发送至银企的请求。", null);
                return service.getEBResult();
            }
            EBRequest request = builder.getEBRequest();
            BankLogInfo logInfo = service.getBankLogInfo();
            request.setEntityName(service.getEntityName());
            if (logInfo != null) {
                request.setBillNo(logInfo.getBillNo());
                request.setSourceId(logInfo.getSourceId());
                request.setOrgId(logInfo.getOrgid());
            }
            request.setBankCateId(service.getBankCateId());
            requestText = JSON.toJSONString(request);
        } catch (RuntimeException e) {
            service.rollback(e.getMessage(), e);
            return service.getEBResult();
        }

        String answerText;
        try {
            answerText = BankServer.receive(requestText);
        } catch (RuntimeException e) {
            service.handleEBException(null, e.getMessage(), e);
            return service.getEBResult();
        }
        JSONObject answer = JSON.parseObject(answerText);
        String body = answer.getString("body");
        String errMsg = answer.getString("errMsg");
        switch (answer.getString("result")) {
            case BankServer.RESULT_SUCCESS:
                try {
                    service.handleResultBody(body);
                } catch (RuntimeException e) {
                    service.handleEBException(body, e.getMessage(), e);
                }
                break;
            case BankServer.RESULT_ROLLBACK:
                service.rollback(errMsg, new KDBizException(errMsg));
                break;
            default:
                service.handleEBException(body, errMsg, new EBBizNCException(answer.getString("errCode"), errMsg));
                break;
        }
        return service.getEBResult();
    }
}
