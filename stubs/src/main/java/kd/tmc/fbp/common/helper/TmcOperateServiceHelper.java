// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.ops.Messages;
import kd.bos.host.ops.OperationEngine;

/**
 * Runs an operation of an entity on bills given by id or as objects. execOperate throws a
 * KDBizException with the joined messages when the operation does not succeed;
 * execOperateWithoutThrow hands the failed result back. With ignoreWarn false, a bill with a
 * validator's warning is left out and the operation fails, since nobody is there to confirm it;
 * without the argument warnings do not stop a bill.
 */
public final class TmcOperateServiceHelper {
    private TmcOperateServiceHelper() {
    }

    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids, OperateOption option) {
        return execOperate(operateKey, entityName, ids, option, true);
    }

    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids, OperateOption option,
            boolean ignoreWarn) {
        return throwOnFailure(OperationEngine.execute(operateKey, entityName, ids, option, ignoreWarn));
    }

    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] bills,
            OperateOption option) {
        return execOperate(operateKey, entityName, bills, option, true);
    }

    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] bills,
            OperateOption option, boolean ignoreWarn) {
        return throwOnFailure(OperationEngine.execute(operateKey, entityName, bills, option, ignoreWarn));
    }

    public static OperationResult execOperateWithoutThrow(String operateKey, String entityName, Object[] ids,
            OperateOption option) {
        return OperationEngine.execute(operateKey, entityName, ids, option, true);
    }

    public static OperationResult execOperateWithoutThrow(String operateKey, String entityName, DynamicObject[] bills,
            OperateOption option) {
        return OperationEngine.execute(operateKey, entityName, bills, option, true);
    }

    /** The result's messages joined, one per line. */
    public static String decodeErrorMsg(OperationResult result) {
        return Messages.join(result);
    }

    private static OperationResult throwOnFailure(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(Messages.join(result));
        }
        return result;
    }
}
