// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.host.ops.OperationContext;
import kd.bos.host.ops.OperationServicePlugin;

/**
 * Base of an operation service. The operation calls process (in the transaction, once the bills
 * hold the operation's new status, before the rest of its effect), beforeCommit (after the
 * effect has been saved, still in the transaction), afterProcess (after commit) or
 * handlerException (after a rollback), and onReturnOperation.
 */
public abstract class AbstractTmcBizOppService implements OperationServicePlugin {
    /** The result of the running operation. */
    protected OperationResult operationResult;
    /** The running operation's option variables. */
    protected Map<String, String> operationVariable = new HashMap<>();
    @Override
    public void bind(OperationContext context) {
        this.operationResult = context.result();
        this.operationVariable = context.option().getVariables();
    }

    /** Fields the service reads; subclasses add theirs. The engine loads whole bills, which covers them. */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void onReturnOperation(IOperationResult result) throws KDException {
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }
}
