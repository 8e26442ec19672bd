/*
 * Shared helpers for the deposit tests. Bills are addressed by entity and bill number and resolved
 * to ids through DataLoader. Operations run through execOperateWithoutThrow, so a refusal comes
 * back as an OperationResult instead of an exception.
 */
package kd.tmc.cim.deposit;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataLoader;
import kd.bos.host.Store;
import kd.tmc.cim.TestData;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/** Loads deposit/data.json plus the test's own objects (same entities are appended) into a fresh store. */
abstract class DepositTestBase {

    static void load(String extra) {
        // Every deposit test loads its data with the org ORG1.
        TestData.load("/deposit/data.json", extra, "ORG1");
    }

    static Object id(String entity, String billNo) {
        return DataLoader.idOf(entity, billNo);
    }

    static OperationResult op(String key, String entity, String billNo, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow(key, entity, new Object[]{id(entity, billNo)}, option);
    }

    static OperationResult op(String key, String entity, String billNo) {
        return op(key, entity, billNo, OperateOption.create());
    }

    static DynamicObject bill(String entity, String billNo) {
        Object id = id(entity, billNo);
        // Returns null when the number resolves to no id, so a test can assert that a bill was
        // deleted without passing a null id to Store.load.
        return id == null ? null : Store.load(entity, id);
    }

    static String msg(OperationResult result) {
        return TmcOperateServiceHelper.decodeErrorMsg(result);
    }
}
