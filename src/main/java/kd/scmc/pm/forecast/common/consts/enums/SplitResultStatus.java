/*
 * Maps each split status to the one-letter code stored in the bill's split status. getValue
 * returns that code, not the enum name.
 */
package kd.scmc.pm.forecast.common.consts.enums;

/**
 * <p>
 * 预测拆分结果单据的拆分状态
 */
public enum SplitResultStatus {

    UNSPLIT("A"),
    SPLIT_FAILURE("B"),
    /** 已拆分，尚未经供应商回复 */
    SPLIT_NOT_SCP("C"),
    ADJUSTABLE("D");

    private final String value;

    SplitResultStatus(final String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
