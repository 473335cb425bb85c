/*
 * Maps each supplier origin to a one-letter code. SplitResultInfo copies getValue into the result
 * row's type.
 */
package kd.scmc.pm.forecast.common.consts.enums;

/**
 * <p>
 * 拆分供应商的来源：在途采购订单、配额，或两者皆有；其值即拆分结果分录的供应商来源（type）
 */
public enum SupplierOrigin {

    ONORDER("A"),
    QUOTA("B"),
    ONORDER_QUOTA("C");

    private final String value;

    SupplierOrigin(final String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
