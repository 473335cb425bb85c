// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

/** An operation of a form; its parameter map is the same before and after the operation. */
public class FormOperate extends AbstractOperate {
    private final Map<String, Object> parameter = new HashMap<>();

    public FormOperate(String operateKey) {
        super(operateKey);
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
