/*
 * Maps the stored publish status codes A, B and C to display names. The names are loaded through
 * MultiLangEnumBridge on each getName call, so they follow the current language.
 */
package kd.scmc.pm.forecastplan.common.enums;

import kd.scmc.pm.forecast.common.consts.enums.MultiLangEnumBridge;

/**
 * 是否发布状态
 *
 */
public enum PublishStatusEnums {

    A("A", new MultiLangEnumBridge("未发布", "PublishStatusEnums_0", "scmc-pm-forecast")),
    B("B", new MultiLangEnumBridge("已发布", "PublishStatusEnums_1", "scmc-pm-forecast")),
    C("C", new MultiLangEnumBridge("已回复", "PublishStatusEnums_2", "scmc-pm-forecast"));

    private final String value;
    private final MultiLangEnumBridge name;

    PublishStatusEnums(final String value, final MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    /**
     * Compares the code with each constant's value in declaration order and returns the first
     * match's name; a null code or an unknown one such as "Z" returns null, not an exception.
     */
    public static String getName(final String value) {
        if (value == null)
            return null;
        for (final PublishStatusEnums se : PublishStatusEnums.values())
            if (value.equals(se.getValue()))
                return se.getName();
        return null;
    }
}
