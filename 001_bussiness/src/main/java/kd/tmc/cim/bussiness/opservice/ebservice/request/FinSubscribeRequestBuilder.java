/*
 * Builds one wealth-product bank request from an IEBRequestDataSource in the same way as
 * DepositRequestBuilder, except that the business type is fixed as financing, so only the sub-type
 * comes from the caller. The header fields come from the source, and each source detail, cast to
 * FinsubscribeDetail, fills the body. A new request is built on every call.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.EBRequest;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.finsubscribe.FinsubscribeBody;
import kd.tmc.fbp.webapi.ebentity.biz.finsubscribe.FinsubscribeDetail;

/**
 * 理财申购、赎回请求报文
 * <p>
 * The sub-type is given by the caller (buyFinancing or redeemFinancing); the body carries the
 * data source's wealth-product details.
 */
public class FinSubscribeRequestBuilder implements IEBRequestBuilder {

    /**
     * 理财业务类型
     */
    private static final String BIZ_TYPE = "financing";

    private final String subBizType;

    private final IEBRequestDataSource dataSource;

    public FinSubscribeRequestBuilder(String subBizType, IEBRequestDataSource dataSource) {
        this.subBizType = subBizType;
        this.dataSource = dataSource;
    }

    @Override
    public EBRequest getEBRequest() {
        EBRequest request = new EBRequest(BIZ_TYPE, subBizType);
        request.setAcctNo(dataSource.getAcctNo());
        request.setCurrency(dataSource.getCurrency());
        request.setBatchSeqID(dataSource.getBatchSeqId());
        request.setBatchBizNo(dataSource.getBatchBizNo());
        request.setExtData(dataSource.getExtData());

        List<FinsubscribeDetail> details = new ArrayList<>();
        // If getDetail returns null, the body keeps an empty detail list. An element of any other
        // type fails the cast with ClassCastException, so the data source must return
        // FinsubscribeDetail objects.
        List<?> sourceDetails = dataSource.getDetail();
        if (sourceDetails != null) {
            for (Object detail : sourceDetails) {
                details.add((FinsubscribeDetail) detail);
            }
        }
        FinsubscribeBody body = new FinsubscribeBody();
        body.setDetails(details);
        request.setBody(body);
        return request;
    }
}
