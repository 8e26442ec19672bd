// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.service.upgrade;

/** The outcome of an upgrade step: success, level, log lines and error text. */
public class UpgradeResult {
    private boolean success = true;
    private String el = "";
    private final StringBuilder log = new StringBuilder();
    private String errorInfo = "";

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The level shown with the result, e.g. "warning". */
    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    /** The log lines, one per setLog call. */
    public String getLog() {
        return log.toString();
    }

    /** Adds a line to the log. */
    public void setLog(String line) {
        if (log.length() > 0) {
            log.append('\n');
        }
        log.append(line);
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        return "UpgradeResult{success=" + success + ", el=" + el + ", log=" + log + ", errorInfo=" + errorInfo + "}";
    }
}
