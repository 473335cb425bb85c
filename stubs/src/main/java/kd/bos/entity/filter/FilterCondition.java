// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A stored condition on a bill, as JSON: {"conditions": [{"field": "billstatus", "cp": "=",
 * "value": "C"}, …]}. The conditions all apply (and); cp is any compare QFilter takes.
 */
public class FilterCondition {
    private List<Map<String, Object>> conditions = new ArrayList<>();

    public List<Map<String, Object>> getConditions() {
        return conditions;
    }

    public void setConditions(List<Map<String, Object>> conditions) {
        this.conditions = conditions;
    }
}
