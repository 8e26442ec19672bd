/*
 * Builds the request that changes a deposit transaction's pay status with the bank-enterprise
 * service, using updatePayStatus as both business type and sub-type. The header fields and the
 * status-change body are copied from the data source. A source whose update body is null passes
 * null to setBody.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request;

import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.EBRequest;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 存款业务修改银企状态请求报文
 * <p>
 * The body is the data source's status-change body.
 */
public class UpdateRequestBuilder implements IEBRequestBuilder {

    /**
     * 修改状态业务类型
     */
    private static final String BIZ_TYPE = "updatePayStatus";

    private final IEBRequestDataSource dataSource;

    public UpdateRequestBuilder(IEBRequestDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public EBRequest getEBRequest() {
        EBRequest request = new EBRequest(BIZ_TYPE, BIZ_TYPE);
        request.setAcctNo(dataSource.getAcctNo());
        request.setCurrency(dataSource.getCurrency());
        request.setBatchSeqID(dataSource.getBatchSeqId());
        request.setBatchBizNo(dataSource.getBatchBizNo());
        request.setExtData(dataSource.getExtData());
        request.setBody(dataSource.getUpdateBody());
        return request;
    }
}
