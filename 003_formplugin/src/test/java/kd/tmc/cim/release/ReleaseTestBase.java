/*
 * Gives release tests shared helpers for loading data, running operations by bill number, reading
 * bills back from the store and turning a result's errors into text. Every helper resolves a bill
 * number to its id through DataLoader.idOf, so tests refer to bills only by number.
 */
package kd.tmc.cim.release;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataLoader;
import kd.bos.host.Store;
import kd.tmc.cim.TestData;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/** Loads release/data.json plus the test's own bills into a fresh store; "TODAY" in the extra bills is today. */
abstract class ReleaseTestBase {

    /**
     * Always loads for organisation O1 on top of the shared file.
     */
    static void load(String extra) {
        TestData.load("/release/data.json", extra, "O1");
    }

    /**
     * Runs the operation by the bill's id and returns the result instead of throwing, so tests can
     * assert on refusals.
     */
    static OperationResult op(String key, String entity, String billNo, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow(key, entity,
                new Object[]{DataLoader.idOf(entity, billNo)}, option);
    }

    static OperationResult op(String key, String entity, String billNo) {
        // Without an option, a new empty OperateOption is used.
        return op(key, entity, billNo, OperateOption.create());
    }

    static DynamicObject bill(String entity, String billNo) {
        Object id = DataLoader.idOf(entity, billNo);
        // Returns null when the number is unknown, which tests use to check that a bill was
        // deleted.
        return id == null ? null : Store.load(entity, id);
    }

    static String msg(OperationResult result) {
        // Joins all error messages of the result into one string, so a test can look for several
        // refusals with contains.
        return TmcOperateServiceHelper.decodeErrorMsg(result);
    }
}
