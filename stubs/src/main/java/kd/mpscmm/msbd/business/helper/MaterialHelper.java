// Stand-in for kd.mpscmm (helpers of another application): only what this project calls.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialHelper {
    /**
     * The measure units usable for a material: its base unit (when not 0) and the units its
     * conversions (bd_multimeasureunit) name.
     */
    public static List<Long> getAllMUList(Long materialId, long baseUnitId, boolean includeBaseUnit) {
        List<Long> units = new ArrayList<>();
        if (baseUnitId != 0) {
            units.add(baseUnitId);
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_multimeasureunit", "unit",
                new QFilter[]{new QFilter("material", "=", materialId)})) {
            if (!units.contains(row.getLong("unit"))) {
                units.add(row.getLong("unit"));
            }
        }
        return units;
    }
}
