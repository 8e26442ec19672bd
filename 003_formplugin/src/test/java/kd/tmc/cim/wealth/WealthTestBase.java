package kd.tmc.cim.wealth;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataLoader;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.tmc.cim.TestData;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * Loads wealth/data.json plus the test's own objects (same entity: appended; TODAY and YEARAGO in
 * them are today and a year before) into a fresh store.
 */
abstract class WealthTestBase {

    static void load(String extra) {
        TestData.load("/wealth/data.json", extra);
        Session.set(1L, "admin", 100L);
    }

    static OperationResult op(String key, String entity, String billNo, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow(key, entity,
                new Object[]{DataLoader.idOf(entity, billNo)}, option);
    }

    static OperationResult op(String key, String entity, String billNo) {
        return op(key, entity, billNo, OperateOption.create());
    }

    static DynamicObject bill(String entity, String billNo) {
        return Store.load(entity, DataLoader.idOf(entity, billNo));
    }

    static String msg(OperationResult result) {
        return TmcOperateServiceHelper.decodeErrorMsg(result);
    }
}
