// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * The result of one operation: the bills it succeeded on (ids and numbers), the validators'
 * findings and the other messages. It is successful when nothing failed.
 */
public class OperationResult implements IOperationResult {
    private final String operateKey;
    private boolean success = true;
    private String message = "";
    private boolean showMessage;
    private List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    public OperationResult(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** False when the operation failed as a whole or some bill has an error. */
    @Override
    public boolean isSuccess() {
        return success && getAllErrorInfo().stream().noneMatch(i -> i.getLevel() == ErrorLevel.Error);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message == null ? "" : message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    @Override
    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    @Override
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds == null ? new ArrayList<>() : successPkIds;
    }

    /** Bill numbers of the bills the operation succeeded on, by primary key. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    @Override
    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }

    /** Every message: the validators' ones first, then the ones added to the result. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult result : validateResult.getValidateErrors()) {
            all.addAll(result.getAllErrorInfo());
        }
        all.addAll(errorInfos);
        return all;
    }

    @Override
    public String toString() {
        return "OperationResult{" + operateKey + ", success=" + isSuccess() + ", successPkIds=" + successPkIds
                + ", billNos=" + billNos + ", message=" + message + ", errors=" + getAllErrorInfo() + "}";
    }
}
