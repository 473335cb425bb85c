package kd.scmc.pm.forecast.common.consts;

/**
 * <p>
 * 供需调整常量：引出文件即引入模板，列号与供需调整明细（pm_supplydemandentry）的表格列顺序一致
 */
public class SupplyDemandAdjustConsts {

    /** 每批执行的SQL参数行数 */
    public static final Integer BATCH_NUM = 1000;

    /** 物料编码列 */
    public static final int MATERIAL_COLUMN = 0;

    /** Plan Id（计划运算号）列 */
    public static final int PLAN_ID_COLUMN = 4;

    /** 供应商编码列 */
    public static final int SUPPLIER_COLUMN = 6;

    /** 类型（本期需求/本期供应/采购员调整/本期缺口）列 */
    public static final int SUB_TYPE_COLUMN = 13;

    /** 分解结果分录ID列 */
    public static final int ENTRY_ID_COLUMN = 15;

    /** 第一个日期列：28天、4周合计、75周 */
    public static final int ENTRY_DATE_COLUMN = 22;
}
