package kd.tmc.cim.bussiness.opservice.ebservice.request;

import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;

/**
 * 活定期及通知存款互转状态查询请求报文
 * <p>
 * Same shape as the deposit request; the sub-type names what is queried (e.g. queryCurrentToFixed)
 * and the detail names the bill.
 */
public class QueryDepositRequestBuilder extends DepositRequestBuilder {

    /**
     * 存款状态查询业务类型
     */
    private static final String BIZ_TYPE = "queryCurrentAndFixed";

    public QueryDepositRequestBuilder(String subBizType, IEBRequestDataSource dataSource) {
        super(BIZ_TYPE, subBizType, dataSource);
    }
}
