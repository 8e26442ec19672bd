package kd.tmc.cim.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.model.interest.IntBillInfo;

/**
 * 理财申购单收益计算微服务
 */
public interface CalcFinsubIntService {

    /**
     * 计算单张理财申购单在区间内的收益
     */
    IntBillInfo calcFinsubInt(Long finsubId, Date beginDate, Date endDate);

    /**
     * 按同一区间批量计算理财申购单收益，key 为申购单主键
     */
    Map<Long, IntBillInfo> batchCalcFinsubInt(List<Long> finsubIds, Date beginDate, Date endDate);

    /**
     * 按各自的区间批量计算理财申购单收益，key 为申购单主键
     */
    Map<Long, IntBillInfo> batchCalcFinsubInt(BatchCalcBillIntReq request);
}
