/*
 * Maps the entry type codes A to D to localized display names, loaded through MultiLangEnumBridge
 * on each call. The static getName(String) turns a stored code into its label and returns null
 * when the code is null or matches none of the four.
 */
package kd.scmc.pm.forecastplan.common.enums;

import kd.scmc.pm.forecast.common.consts.enums.MultiLangEnumBridge;

/**
 * 类型
 *
 */
public enum SupplyTypeEnums {

    A("A", new MultiLangEnumBridge("本期需求", "SupplyTypeEnums_0", "scmc-pm-forecast")),
    B("B", new MultiLangEnumBridge("本期供应", "SupplyTypeEnums_1", "scmc-pm-forecast")),
    C("C", new MultiLangEnumBridge("采购员调整", "SupplyTypeEnums_2", "scmc-pm-forecast")),
    D("D", new MultiLangEnumBridge("本期缺口", "SupplyTypeEnums_3", "scmc-pm-forecast"));

    private final String value;
    private final MultiLangEnumBridge name;

    SupplyTypeEnums(final String value, final MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public static String getName(final String value) {
        if (value == null)
            return null;
        for (final SupplyTypeEnums se : SupplyTypeEnums.values())
            if (value.equals(se.getValue()))
                return se.getName();
        return null;
    }
}
