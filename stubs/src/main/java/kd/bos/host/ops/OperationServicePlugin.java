// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.ops;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;

/**
 * An operation service the engine runs, in this order: process (in the transaction, once the bills
 * hold the operation's new status, before the rest of its effect), beforeCommit (in the
 * transaction, after the effect and its save), afterProcess (after commit) or handlerException
 * (after a rollback), then onReturnOperation.
 */
public interface OperationServicePlugin {
    void bind(OperationContext context);

    List<String> getSelector();

    void process(DynamicObject[] dataEntities);

    void beforeCommit(DynamicObject[] dataEntities);

    void afterProcess(DynamicObject[] dataEntities);

    void handlerException(DynamicObject[] dataEntities);

    void onReturnOperation(IOperationResult result);
}
