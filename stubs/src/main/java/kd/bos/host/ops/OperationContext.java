// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.ops;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

/** What a running operation tells its validators and services. */
public record OperationContext(String entityName, String operateKey, String operationName, String operationType,
        OperateOption option, OperationResult result) {
}
