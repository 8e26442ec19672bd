package kd.tmc.cim.bussiness.opservice.ebservice.request;

import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;

/**
 * 通知存款取消预约请求报文
 * <p>
 * Same shape as the deposit request; the detail names the booking to cancel by its notice id.
 */
public class CancelBookingRequestBuilder extends DepositRequestBuilder {

    public CancelBookingRequestBuilder(String bizType, String subBizType, IEBRequestDataSource dataSource) {
        super(bizType, subBizType, dataSource);
    }
}
