/*
 * Builds one bank request from an IEBRequestDataSource. The business type and sub-type given to
 * the constructor, plus the source's account, currency, batch ids and extra data, form the header.
 * Each source detail, cast to DepositDetail, goes into the body. Each getEBRequest call reads the
 * source again and returns a new request. CancelBookingRequestBuilder reuses this unchanged.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.EBRequest;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositBody;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;

/**
 * 活定期及通知存款互转请求报文
 * <p>
 * The header comes from the data source and the body carries its deposit details.
 */
public class DepositRequestBuilder implements IEBRequestBuilder {

    private final String bizType;

    private final String subBizType;

    private final IEBRequestDataSource dataSource;

    public DepositRequestBuilder(String bizType, String subBizType, IEBRequestDataSource dataSource) {
        this.bizType = bizType;
        this.subBizType = subBizType;
        this.dataSource = dataSource;
    }

    @Override
    public EBRequest getEBRequest() {
        EBRequest request = new EBRequest(bizType, subBizType);
        request.setAcctNo(dataSource.getAcctNo());
        request.setCurrency(dataSource.getCurrency());
        request.setBatchSeqID(dataSource.getBatchSeqId());
        request.setBatchBizNo(dataSource.getBatchBizNo());
        request.setExtData(dataSource.getExtData());

        List<DepositDetail> details = new ArrayList<>();
        // A null detail list still gives a body, with an empty detail list. Any element that is
        // not a DepositDetail throws ClassCastException at the cast.
        List<?> sourceDetails = dataSource.getDetail();
        if (sourceDetails != null) {
            for (Object detail : sourceDetails) {
                details.add((DepositDetail) detail);
            }
        }
        DepositBody body = new DepositBody();
        body.setDetails(details);
        request.setBody(body);
        return request;
    }
}
