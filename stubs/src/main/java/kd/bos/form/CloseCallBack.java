// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form;

/** Which plug-in (by class) hears that a child form closed, and under which action id. */
public class CloseCallBack {
    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.className = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
