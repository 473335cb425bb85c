// Stand-in for kd.mmc (the MRP application): only what this project calls.
package kd.mmc.mrp.mservice;

import java.util.LinkedHashMap;
import java.util.Map;

/** MRP's write-back of the forecast split: it keeps the split status it was told per MRP entry id. */
public class PurForecastReverseServiceImpl {
    private static final Map<Long, String> splitStatus = new LinkedHashMap<>();

    public void splitStatusReverse(Map<Long, String> status) {
        splitStatus.putAll(status);
    }

    /** What MRP was told so far: MRP entry id → split status. */
    public static Map<Long, String> getSplitStatus() {
        return new LinkedHashMap<>(splitStatus);
    }
}
