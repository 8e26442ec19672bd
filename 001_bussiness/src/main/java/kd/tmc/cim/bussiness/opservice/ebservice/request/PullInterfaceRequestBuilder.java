/*
 * Builds the request that pulls bank login information, using the listBankLogin constant as both
 * business type and sub-type. Only the header fields and extra data are copied from the data
 * source, and no body is set.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request;

import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.EBRequest;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 银企接口登录信息拉取请求报文
 */
public class PullInterfaceRequestBuilder implements IEBRequestBuilder {

    /**
     * 登录信息查询业务类型
     */
    private static final String BIZ_TYPE = "listBankLogin";

    private final IEBRequestDataSource dataSource;

    public PullInterfaceRequestBuilder(IEBRequestDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public EBRequest getEBRequest() {
        // Both type arguments are the same constant, unlike the builders that take a sub-type from
        // their caller.
        EBRequest request = new EBRequest(BIZ_TYPE, BIZ_TYPE);
        request.setAcctNo(dataSource.getAcctNo());
        request.setCurrency(dataSource.getCurrency());
        request.setBatchSeqID(dataSource.getBatchSeqId());
        request.setBatchBizNo(dataSource.getBatchBizNo());
        request.setExtData(dataSource.getExtData());
        return request;
    }
}
