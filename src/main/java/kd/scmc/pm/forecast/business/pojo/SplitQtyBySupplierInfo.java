/*
 * Records the state of splitting one MRP forecast row across suppliers: the split array indexed by
 * supplier row and date column, the supplier list whose row fields index into it, the first column
 * not fully allocated, and the amount already allocated there. The factory stores the array and
 * list references, so changes made through getSplitQty reach every holder.
 */
package kd.scmc.pm.forecast.business.pojo;

import java.math.BigDecimal;
import java.util.List;

/**
 * <p>
 * 一条MRP预测行的拆分中间结果：拆分数组（每供应商一行，103列）、供应商、首个未分配完的列及该列已分配量。
 * 拆分数组按引用传递，纠偏逻辑原地修改
 */
public class SplitQtyBySupplierInfo {

    private BigDecimal[][] splitQty;
    private List<QuotaSupplierInfo> supplierColl;
    /**
     * Column index into the second dimension of splitQty.
     */
    private int index;
    private BigDecimal lastValue;

    public static SplitQtyBySupplierInfo acceptSplitQtyBySupplierInfo(BigDecimal[][] splitQty,
            List<QuotaSupplierInfo> supplierColl, int index, BigDecimal lastValue) {
        SplitQtyBySupplierInfo info = new SplitQtyBySupplierInfo();
        info.splitQty = splitQty;
        info.supplierColl = supplierColl;
        info.index = index;
        info.lastValue = lastValue;
        return info;
    }

    public BigDecimal[][] getSplitQty() {
        return splitQty;
    }

    public List<QuotaSupplierInfo> getSupplierColl() {
        return supplierColl;
    }

    public int getIndex() {
        return index;
    }

    public BigDecimal getLastValue() {
        return lastValue;
    }
}
