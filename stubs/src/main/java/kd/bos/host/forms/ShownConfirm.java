// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.forms;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;

/** A confirm box a view was asked to show, waiting for the start to answer it. */
public class ShownConfirm {
    private final String message;
    private final MessageBoxOptions options;
    private final ConfirmCallBackListener listener;

    public ShownConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        this.message = message;
        this.options = options;
        this.listener = listener;
    }

    public String getMessage() {
        return message;
    }

    public MessageBoxOptions getOptions() {
        return options;
    }

    public ConfirmCallBackListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        return message + " [" + options + (listener == null ? "" : ", " + listener.getCallBackId()) + "]";
    }
}
