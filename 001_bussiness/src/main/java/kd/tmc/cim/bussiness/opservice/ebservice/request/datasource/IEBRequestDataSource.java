package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource;

import java.util.List;

import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

/**
 * 银企请求报文数据来源
 * <p>
 * A data source supplies the header values (account, currency, batch) and either the transaction
 * details or a status-change body of one request. A part the request does not use is null.
 */
public interface IEBRequestDataSource {

    /**
     * 交易明细
     * @return the details, typed by the kind of request (deposit or wealth-product details)
     */
    List<?> getDetail();

    /**
     * 修改状态报文体
     * @return the status-change body, or null for requests that change no status
     */
    PayStatusBody getUpdateBody();

    /**
     * 账号
     */
    String getAcctNo();

    /**
     * 币种编码
     */
    String getCurrency();

    /**
     * 交易批次序号
     */
    String getBatchSeqId();

    /**
     * 交易批次号
     */
    String getBatchBizNo();

    /**
     * 扩展数据
     * @return extra request data as JSON text, or null when the request has none
     */
    String getExtData();
}
