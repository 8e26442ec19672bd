/*
 * Builds the request that queries the status of a wealth-product subscription or redemption. The
 * header comes from the data source. The body is a FinsubscribeBody holding the source's details.
 * Any detail that lacks a detail sequence ID gets the queried bill's primary key, and any detail
 * that lacks a detail number gets its billno. The bill is read only when a detail is missing one
 * of the two values.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.request.EBRequest;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.finsubscribe.FinsubscribeBody;
import kd.tmc.fbp.webapi.ebentity.biz.finsubscribe.FinsubscribeDetail;

/**
 * 理财申购、赎回状态查询请求报文
 * <p>
 * The sub-type is given by the caller (queryBuyFinancing or queryRedeemFinancing). The query data
 * source names only the batch, so each detail is completed here with the queried bill's primary
 * key and number where it has none.
 */
public class QueryFinSubscribeRequestBuilder implements IEBRequestBuilder {

    /**
     * 理财业务类型
     */
    private static final String BIZ_TYPE = "financing";

    private final String subBizType;

    private final IEBRequestDataSource dataSource;

    private final DynamicObject bussBill;

    public QueryFinSubscribeRequestBuilder(String subBizType, IEBRequestDataSource dataSource, DynamicObject bussBill) {
        this.subBizType = subBizType;
        this.dataSource = dataSource;
        this.bussBill = bussBill;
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
        // A null detail list still produces a body, with an empty detail list. Each element is
        // cast to FinsubscribeDetail, so a source that supplies any other detail type makes the
        // cast throw ClassCastException.
        List<?> sourceDetails = dataSource.getDetail();
        if (sourceDetails != null) {
            for (Object sourceDetail : sourceDetails) {
                FinsubscribeDetail detail = (FinsubscribeDetail) sourceDetail;
                // The source's detail objects are changed in place, not copied. Values the source
                // already set are kept, so a detail with a sequence ID but no detail number gets
                // only the billno filled in.
                if (EmptyUtil.isEmpty(detail.getDetailSeqID())) {
                    detail.setDetailSeqID(bussBill.getPkValue().toString());//交易明细序号
                }
                if (EmptyUtil.isEmpty(detail.getDetailBizNo())) {
                    detail.setDetailBizNo(bussBill.getString("billno"));//交易明细号
                }
                details.add(detail);
            }
        }
        FinsubscribeBody body = new FinsubscribeBody();
        body.setDetails(details);
        request.setBody(body);
        return request;
    }
}
