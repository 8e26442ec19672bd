// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form;

/** Names the plug-in and action id that receive closedCallBack when a shown form closes. */
public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
