package kd.scmc.pm.forecast.common.consts.enums;

/**
 * <p>
 * 拆分供应商的来源：在途采购订单、配额，或两者皆有；其值即拆分结果分录的供应商来源（type）
 */
public enum SupplierOrigin {

    ONORDER("A", new MultiLangEnumBridge("在途", "SupplierOrigin_0", "scmc-pm-forecast")),
    QUOTA("B", new MultiLangEnumBridge("配额", "SupplierOrigin_1", "scmc-pm-forecast")),
    ONORDER_QUOTA("C", new MultiLangEnumBridge("在途&配额", "SupplierOrigin_2", "scmc-pm-forecast"));

    private final String value;
    private final MultiLangEnumBridge name;

    SupplierOrigin(final String value, final MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return this.name.loadKDString();
    }
}
