/*
 * Bundles one type of split result entries for automatic reply with the ids of the materials they
 * involve; both collections are stored as passed and returned as is.
 */
package kd.scmc.pm.forecast.business.pojo;

import java.util.List;
import java.util.Set;

/**
 * <p>
 * 自动回复用的一类拆分结果分录（A/B/C/D之一）及涉及的物料ID
 */
public class SplitAutoScpData {

    private final List<SplitEntry4AutoScp> splitEntry;
    /**
     * Material ids here are strings while SplitEntry4AutoScp holds material as Long, so matching
     * between them needs a conversion.
     */
    private final Set<String> materialSet;

    public SplitAutoScpData(List<SplitEntry4AutoScp> splitEntry, Set<String> materialSet) {
        this.splitEntry = splitEntry;
        this.materialSet = materialSet;
    }

    public List<SplitEntry4AutoScp> getSplitEntry() {
        return splitEntry;
    }

    public Set<String> getMaterialSet() {
        return materialSet;
    }
}
