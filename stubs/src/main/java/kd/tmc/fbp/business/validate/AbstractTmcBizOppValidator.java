// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.ops.OperationContext;
import kd.bos.host.ops.OperationValidatorPlugin;

/**
 * Base of an operation validator: validate looks at the bills and reports, per bill, errors
 * (the bill is left out of the operation) or warnings.
 */
public abstract class AbstractTmcBizOppValidator implements OperationValidatorPlugin {
    /** The bills being validated, also handed to validate. */
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperationContext context;
    private ValidateResult validateResult = new ValidateResult(getClass().getName());

    @Override
    public void bind(OperationContext context) {
        this.context = context;
        this.validateResult = new ValidateResult(getClass().getName());
    }

    /** Fields the validator reads; subclasses add theirs. The engine loads whole bills, which covers them. */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    @Override
    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    @Override
    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** Reports an error on the bill: it is left out of the operation. */
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(dataEntity.getDataEntity().getPkValue(), level, message);
        info.setDataEntityIndex(dataEntity.getDataEntityIndex());
        validateResult.addErrorInfo(info);
    }

    public OperateOption getOption() {
        return context.option();
    }

    /** The operation's shown name (its key when the metadata gives none). */
    public String getOperationName() {
        return context.operationName();
    }
}
