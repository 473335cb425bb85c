/*
 * Holds one detail row of supply-demand adjustment: the result entry id, its subtype, the
 * material, supplier and plan calculation number, and the quantities. The 28 day and 75 week
 * fields have no accessors, so code can reach them only by field name through reflection, as
 * SupplyDemandHelper.getValue and setValue do; renaming one breaks those lookups. fetchGroupKey
 * ties the four subtype rows of one material, plan and supplier together.
 */
package kd.scmc.pm.forecast.business.pojo;

import java.math.BigDecimal;

/**
 * <p>
 * 供需调整明细行：字段名与供需调整明细分录的属性名一致，按名称复制；日期数量按名称读取
 */
public class GAPReportEntity {

    /** 分解结果分录ID */
    private Long entryid;
    /** 类型：A本期需求、B本期供应、C采购员调整、D本期缺口 */
    private String subtype;
    /** 物料 */
    private Long material;
    /** 供应商 */
    private Long supplier;
    /** 计划运算号 */
    private String plancalcnumber;
    /**
     * day1 to day28 hold daily quantities from the forecast start date; their names match the
     * field keys obtainFields gives the first 28 captions.
     */
    private BigDecimal day1;
    private BigDecimal day2;
    private BigDecimal day3;
    private BigDecimal day4;
    private BigDecimal day5;
    private BigDecimal day6;
    private BigDecimal day7;
    private BigDecimal day8;
    private BigDecimal day9;
    private BigDecimal day10;
    private BigDecimal day11;
    private BigDecimal day12;
    private BigDecimal day13;
    private BigDecimal day14;
    private BigDecimal day15;
    private BigDecimal day16;
    private BigDecimal day17;
    private BigDecimal day18;
    private BigDecimal day19;
    private BigDecimal day20;
    private BigDecimal day21;
    private BigDecimal day22;
    private BigDecimal day23;
    private BigDecimal day24;
    private BigDecimal day25;
    private BigDecimal day26;
    private BigDecimal day27;
    private BigDecimal day28;
    /**
     * week1 to week75 follow the Monday columns in order; there is no countweek field, so the four
     * week totals aren't held on this object.
     */
    private BigDecimal week1;
    private BigDecimal week2;
    private BigDecimal week3;
    private BigDecimal week4;
    private BigDecimal week5;
    private BigDecimal week6;
    private BigDecimal week7;
    private BigDecimal week8;
    private BigDecimal week9;
    private BigDecimal week10;
    private BigDecimal week11;
    private BigDecimal week12;
    private BigDecimal week13;
    private BigDecimal week14;
    private BigDecimal week15;
    private BigDecimal week16;
    private BigDecimal week17;
    private BigDecimal week18;
    private BigDecimal week19;
    private BigDecimal week20;
    private BigDecimal week21;
    private BigDecimal week22;
    private BigDecimal week23;
    private BigDecimal week24;
    private BigDecimal week25;
    private BigDecimal week26;
    private BigDecimal week27;
    private BigDecimal week28;
    private BigDecimal week29;
    private BigDecimal week30;
    private BigDecimal week31;
    private BigDecimal week32;
    private BigDecimal week33;
    private BigDecimal week34;
    private BigDecimal week35;
    private BigDecimal week36;
    private BigDecimal week37;
    private BigDecimal week38;
    private BigDecimal week39;
    private BigDecimal week40;
    private BigDecimal week41;
    private BigDecimal week42;
    private BigDecimal week43;
    private BigDecimal week44;
    private BigDecimal week45;
    private BigDecimal week46;
    private BigDecimal week47;
    private BigDecimal week48;
    private BigDecimal week49;
    private BigDecimal week50;
    private BigDecimal week51;
    private BigDecimal week52;
    private BigDecimal week53;
    private BigDecimal week54;
    private BigDecimal week55;
    private BigDecimal week56;
    private BigDecimal week57;
    private BigDecimal week58;
    private BigDecimal week59;
    private BigDecimal week60;
    private BigDecimal week61;
    private BigDecimal week62;
    private BigDecimal week63;
    private BigDecimal week64;
    private BigDecimal week65;
    private BigDecimal week66;
    private BigDecimal week67;
    private BigDecimal week68;
    private BigDecimal week69;
    private BigDecimal week70;
    private BigDecimal week71;
    private BigDecimal week72;
    private BigDecimal week73;
    private BigDecimal week74;
    /**
     * week75 is the last horizon column; a longer horizon needs fields here as well as a new week
     * count in DateHelper and SupplyDemandHelper.
     */
    private BigDecimal week75;

    /**
     * Id of the split result row, the value that SQL keyed on fentryid expects.
     */
    public Long getEntryid() {
        return entryid;
    }

    /**
     * One of A to D as listed on the field, telling which row of its group of four this is.
     */
    public String getSubtype() {
        return subtype;
    }

    /**
     * <p>
     * 同一物料、计划运算号、供应商的四行（需求、供应、调整、缺口）为一组
     */
    public String fetchGroupKey() {
        // Joins the three fields with '-': material 7, plan P1 and supplier 9 give "7-P1-9"; a
        // null field appears as "null".
        return material + "-" + plancalcnumber + "-" + supplier;
    }
}
