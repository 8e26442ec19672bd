/*
 * Adds the list filter for initial deposit bills, with an audit condition that depends on the
 * list's bill form id.
 */
package kd.tmc.cim.formplugin.common;

import java.util.List;

import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @Description 存款列表帮助类
 */
public class DepositListHelper {

    private DepositListHelper() {
    }

    /**
     * 添加“初始化未到期”查询条件：初始化列表（表单标识以 _init 结尾）列出全部期初单据，
     * 其他列表只列出已审核的期初单据
     *
     * @param qFilters 列表过滤条件
     * @param billList 列表控件
     */
    public static void addDepositInitListQFilter(List<QFilter> qFilters, BillList billList) {
        QFilter initFilter = new QFilter("isinit", "=", Boolean.TRUE);
        String billFormId = billList.getBillFormId();
        // A null form id counts as a regular list: a form id ending in _init lists every initial
        // bill, and any other lists only audited ones.
        if (billFormId == null || !billFormId.endsWith("_init")) {
            initFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        }
        qFilters.add(initFilter);
    }
}
