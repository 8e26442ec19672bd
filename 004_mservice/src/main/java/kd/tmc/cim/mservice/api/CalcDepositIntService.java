package kd.tmc.cim.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.model.interest.IntBillInfo;

/**
 * 存款单利息计算微服务
 */
public interface CalcDepositIntService {

    /**
     * 计算单张存款单在区间内的利息
     */
    IntBillInfo calcDepositInt(Long depositId, Date beginDate, Date endDate);

    /**
     * 按同一区间批量计算存款单利息，key 为存款单主键
     */
    Map<Long, IntBillInfo> batchCalcDepositInt(List<Long> depositIds, Date beginDate, Date endDate);

    /**
     * 按各自的区间批量计算存款单利息，key 为存款单主键
     */
    Map<Long, IntBillInfo> batchCalcDepositInt(BatchCalcBillIntReq request);
}
