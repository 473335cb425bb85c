// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Bill numbers from a counter per entity: the entity's letters after "_", upper case, then six digits. */
public class CodeRuleServiceHelper {
    private static final Map<String, Integer> counters = new HashMap<>();

    public static synchronized String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        int next = counters.merge(entityName, 1, Integer::sum);
        return entityName.substring(entityName.indexOf('_') + 1).toUpperCase() + String.format("%06d", next);
    }

    public static List<String> getNumbers(String entityName, List<DynamicObject> dataEntities) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            numbers.add(getNumber(entityName, obj, null));
        }
        return numbers;
    }
}
