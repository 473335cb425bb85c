// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form;

/** Which plug-in (by class) hears the answer to a confirm, and under which callback id. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final String className;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.className = plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}
