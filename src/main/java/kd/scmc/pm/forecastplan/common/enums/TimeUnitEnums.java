/*
 * Maps the one-letter time unit codes D, W, M and Y to localized names. Lookups go by the code
 * string, not by the constant name, so getName("DAY") returns null while getName("D") returns the
 * day label.
 */
package kd.scmc.pm.forecastplan.common.enums;

import kd.scmc.pm.forecast.common.consts.enums.MultiLangEnumBridge;

public enum TimeUnitEnums {

    DAY("D", new MultiLangEnumBridge("日", "TimeUnitEnums_0", "scmc-pm-forecast")),
    WEEK("W", new MultiLangEnumBridge("周", "TimeUnitEnums_1", "scmc-pm-forecast")),
    MONTH("M", new MultiLangEnumBridge("月", "TimeUnitEnums_2", "scmc-pm-forecast")),
    YEAR("Y", new MultiLangEnumBridge("年", "TimeUnitEnums_3", "scmc-pm-forecast"));

    private final String value;
    private final MultiLangEnumBridge name;

    private TimeUnitEnums(final String value, final MultiLangEnumBridge name) {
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
     * Walks values() by index and returns the first constant whose code equals the argument.
     * Matching is exact and case-sensitive, so "d" finds nothing and the method returns null.
     */
    public static String getName(final String value) {
        if (value == null) {
            return null;
        } else {
            TimeUnitEnums[] states = values();
            int length = states.length;

            for (int i = 0; i < length; ++i) {
                TimeUnitEnums se = states[i];
                if (value.equals(se.getValue())) {
                    return se.getName();
                }
            }

            return null;
        }
    }
}
