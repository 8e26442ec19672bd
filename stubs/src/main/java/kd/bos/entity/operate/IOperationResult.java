// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** The result of an operation as operation services see it in onReturnOperation. */
public interface IOperationResult {
    boolean isSuccess();

    String getMessage();

    void setMessage(String message);

    void setShowMessage(boolean showMessage);

    List<Object> getSuccessPkIds();

    void setSuccessPkIds(List<Object> successPkIds);

    void addErrorInfo(OperateErrorInfo errorInfo);
}
