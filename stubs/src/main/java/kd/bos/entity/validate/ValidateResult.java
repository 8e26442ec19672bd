// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** What one validator found: its messages by bill, and an optional summary message. */
public class ValidateResult {
    private final String validatorName;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private String message;

    public ValidateResult(String validatorName) {
        this.validatorName = validatorName;
    }

    public String getValidatorName() {
        return validatorName;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
