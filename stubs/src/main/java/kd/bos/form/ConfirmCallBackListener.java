// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form;

/** Names the plug-in and callback id that receive confirmCallBack when a confirm box closes. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
