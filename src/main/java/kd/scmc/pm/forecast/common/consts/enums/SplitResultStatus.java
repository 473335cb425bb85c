package kd.scmc.pm.forecast.common.consts.enums;

/**
 * <p>
 * 预测拆分结果单据的拆分状态
 */
public enum SplitResultStatus {

    UNSPLIT("A", new MultiLangEnumBridge("未拆分", "SplitResultStatus_0", "scmc-pm-forecast")),
    SPLIT_FAILURE("B", new MultiLangEnumBridge("拆分失败", "SplitResultStatus_1", "scmc-pm-forecast")),
    /** 已拆分，尚未经供应商回复 */
    SPLIT_NOT_SCP("C", new MultiLangEnumBridge("已拆分", "SplitResultStatus_2", "scmc-pm-forecast")),
    ADJUSTABLE("D", new MultiLangEnumBridge("可调整", "SplitResultStatus_3", "scmc-pm-forecast"));

    private final String value;
    private final MultiLangEnumBridge name;

    SplitResultStatus(final String value, final MultiLangEnumBridge name) {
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
