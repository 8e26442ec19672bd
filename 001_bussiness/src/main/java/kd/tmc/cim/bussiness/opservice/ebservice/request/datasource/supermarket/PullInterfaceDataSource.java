package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.supermarket;

import java.util.List;

import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

/**
 * 银企接口登录信息拉取发报文数据来源
 * <p>
 * The login list asks for everything the bank interface offers, so the request carries no data;
 * PullInterfaceService picks the logins of its bank category from the answer.
 */
public class PullInterfaceDataSource implements IEBRequestDataSource {

    @Override
    public List<?> getDetail() {
        return null;
    }

    @Override
    public PayStatusBody getUpdateBody() {
        return null;
    }

    @Override
    public String getAcctNo() {
        return null;
    }

    @Override
    public String getCurrency() {
        return null;
    }

    @Override
    public String getBatchSeqId() {
        return null;
    }

    @Override
    public String getBatchBizNo() {
        return null;
    }

    @Override
    public String getExtData() {
        return null;
    }
}
