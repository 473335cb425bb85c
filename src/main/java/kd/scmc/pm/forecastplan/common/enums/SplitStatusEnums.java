/*
 * Maps the split status codes A and B to localized display names. getName(String) returns null for
 * a null or unknown code, so callers must handle a missing label.
 */
package kd.scmc.pm.forecastplan.common.enums;

import kd.scmc.pm.forecast.common.consts.enums.MultiLangEnumBridge;

public enum SplitStatusEnums {

    A("A", new MultiLangEnumBridge("未拆分", "SplitStatusEnums_0", "scmc-pm-forecast")),
    B("B", new MultiLangEnumBridge("已拆分", "SplitStatusEnums_1", "scmc-pm-forecast"));

    private final String value;
    private final MultiLangEnumBridge name;

    SplitStatusEnums(final String value, final MultiLangEnumBridge name) {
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
        for (final SplitStatusEnums se : SplitStatusEnums.values())
            if (value.equals(se.getValue()))
                return se.getName();
        return null;
    }
}
