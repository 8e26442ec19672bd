/*
 * Builds the request that changes the status of a wealth-product subscription or redemption with
 * the bank-enterprise service. Header fields come from the data source, and its status-change body
 * becomes the request body. The business type is fixed to the financing constant, and the sub-type
 * comes from the constructor.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request;

import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.EBRequest;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 理财申购、赎回修改状态请求报文
 * <p>
 * The sub-type is given by the caller (updateFinancingStatus); the body is the data source's
 * status-change body.
 */
public class FinSubscribeUpdateRequestBuilder implements IEBRequestBuilder {

    /**
     * 理财业务类型
     */
    private static final String BIZ_TYPE = "financing";

    private final String subBizType;

    private final IEBRequestDataSource dataSource;

    public FinSubscribeUpdateRequestBuilder(String subBizType, IEBRequestDataSource dataSource) {
        this.subBizType = subBizType;
        this.dataSource = dataSource;
    }

    @Override
    public EBRequest getEBRequest() {
        // Every call reads the data source again, so a request always carries the source's values
        // at build time.
        EBRequest request = new EBRequest(BIZ_TYPE, subBizType);
        request.setAcctNo(dataSource.getAcctNo());
        request.setCurrency(dataSource.getCurrency());
        request.setBatchSeqID(dataSource.getBatchSeqId());
        request.setBatchBizNo(dataSource.getBatchBizNo());
        request.setExtData(dataSource.getExtData());
        request.setBody(dataSource.getUpdateBody());
        return request;
    }
}
