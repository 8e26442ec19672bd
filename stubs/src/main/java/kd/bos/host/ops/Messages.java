// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.ops;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/** Joins the messages of an operation result into one text. */
public final class Messages {
    private Messages() {
    }

    /** The result's error and warning messages, one per line; its own message when there are none. */
    public static String join(OperationResult result) {
        List<String> lines = new ArrayList<>();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            if (info.getMessage() != null && !info.getMessage().isBlank() && !lines.contains(info.getMessage())) {
                lines.add(info.getMessage());
            }
        }
        if (lines.isEmpty()) {
            return result.getMessage();
        }
        return String.join("\n", lines);
    }
}
