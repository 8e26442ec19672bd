/*
 * Builds the request that pulls products from the financial supermarket, with the
 * financialSupermarket business type and the pullProduct sub-type. Header values come from the
 * data source. No body is set, so the extra data is the only place that carries query parameters.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request;

import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.EBRequest;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 理财超市在线拉取产品请求报文
 * <p>
 * The query (bank login, product code, page) travels in the extra data; there is no body.
 */
public class SuperMarketPullPrdRequestBuilder implements IEBRequestBuilder {

    /**
     * 理财超市业务类型
     */
    private static final String BIZ_TYPE = "financialSupermarket";

    /**
     * 拉取产品子业务类型
     */
    private static final String SUB_BIZ_TYPE = "pullProduct";

    private final IEBRequestDataSource dataSource;

    public SuperMarketPullPrdRequestBuilder(IEBRequestDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public EBRequest getEBRequest() {
        // Both types are constants, so this builder serves only product pulls. Anything that
        // varies between pulls has to come in the data source's extra data.
        EBRequest request = new EBRequest(BIZ_TYPE, SUB_BIZ_TYPE);
        request.setAcctNo(dataSource.getAcctNo());
        request.setCurrency(dataSource.getCurrency());
        request.setBatchSeqID(dataSource.getBatchSeqId());
        request.setBatchBizNo(dataSource.getBatchBizNo());
        request.setExtData(dataSource.getExtData());
        return request;
    }
}
