// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** One message of an operation: the bill it is about, its level and text. */
public class OperateErrorInfo {
    private Object pkValue;
    private ErrorLevel level = ErrorLevel.Error;
    private String message;
    private int dataEntityIndex = -1;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, ErrorLevel level, String message) {
        this.pkValue = pkValue;
        this.level = level;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Index of the bill in the operation's data, or -1 when the message is not about one bill. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public String toString() {
        return level + "[" + pkValue + "]: " + message;
    }
}
