/*
 * Pairs a material key with two maps keyed by material, holding current-demand rows and
 * buyer-adjustment rows; looking up either map with getMaterial gives this material's rows.
 */
package kd.scmc.pm.forecast.business.pojo;

import java.util.Map;

import kd.bos.algo.Row;

/**
 * <p>
 * 物料GAP报表的一个物料：其本期需求行与采购员调整行，按物料取
 */
public class MaterialGAPDto {

    /** key:物料，value:本期需求行 */
    private final Map<String, Row> splitMap;
    /** key:物料，value:采购员调整行 */
    private final Map<String, Row> adjustMap;
    private final String material;

    public MaterialGAPDto(Map<String, Row> splitMap, Map<String, Row> adjustMap, String material) {
        // The maps are kept as passed, not copied, so later changes by the caller show through the
        // getters.
        this.splitMap = splitMap;
        this.adjustMap = adjustMap;
        this.material = material;
    }

    public Map<String, Row> getSplitMap() {
        return splitMap;
    }

    public Map<String, Row> getAdjustMap() {
        return adjustMap;
    }

    public String getMaterial() {
        return material;
    }
}
