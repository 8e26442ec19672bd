package kd.tmc.cim.bussiness.opservice.deposit;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 存款续存/转存服务：定期存款与通知存款的"redeposit"操作，复制源存款单生成重定单（见 AbstractReDepositService）。
 * The base class sets every value a redeposit bill takes; no kind of deposit adds values of its own.
 */
public class DepositReDepositService extends AbstractReDepositService {

    @Override
    void setExtValue(DynamicObject newDepositBill, DynamicObject depositBill) {
        // nothing beyond the values the base class sets
    }
}
