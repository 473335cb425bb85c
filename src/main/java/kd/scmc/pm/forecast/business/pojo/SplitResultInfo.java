/*
 * Turns the per-supplier split of one MRP forecast line into result-entry rows.
 * splitResultIncludeSupplier walks the supplier collection and, for each usable supplier, builds
 * one demand array and one running-gap array. It passes each of the four arrays to the private
 * factory of, which copies line-level fields from the MRP entry row and supplier-level fields from
 * the quota supplier. There are no setters, so the factory is the only place fields are set, and
 * the getters hand back the stored values as they are, including the array itself.
 */
package kd.scmc.pm.forecast.business.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * <p>
 * 拆分结果分录行：一条MRP预测行按供应商拆分后，每个供应商生成本期需求(A)、本期供应(B)、采购员调整(C)、本期缺口(D)四行，
 * 各行103列数量依次为28天、75周
 */
public class SplitResultInfo {

    /**
     * Each quantity array has exactly this many slots. Every split-matrix row that is read must
     * have at least this many, or the read throws ArrayIndexOutOfBoundsException.
     */
    private static final int COLUMNS = 103;

    private Long mrpid;
    private Long material;
    private Long unit;
    private Long supplier;
    private BigDecimal minPackage;
    private BigDecimal minOrder;
    private String type;
    private String subType;
    private BigDecimal[] array;

    /**
     * <p>
     * 按拆分数组生成各供应商的A/B/C/D四行：A为该供应商分得的需求；B、C尚无供应与调整，为0；D为累计缺口，即逐列累计(C-A)
     * @param entryRow MRP预测行（mrp_material已设为物料采购信息ID）
     * @param splitQtyBySupplierInfo 拆分数组与供应商
     * @return 拆分结果行，没有有效供应商（有ID且有拆分数组行）时为null
     */
    public static List<SplitResultInfo> splitResultIncludeSupplier(DynamicObject entryRow,
            SplitQtyBySupplierInfo splitQtyBySupplierInfo) {
        // Null, not an empty list, signals that nothing could be split. The same null comes back
        // at the end when every supplier was skipped, so callers only need one check.
        if (splitQtyBySupplierInfo == null || splitQtyBySupplierInfo.getSupplierColl() == null) {
            return null;
        }
        BigDecimal[][] splitQty = splitQtyBySupplierInfo.getSplitQty();
        List<SplitResultInfo> result = new ArrayList<>();
        for (QuotaSupplierInfo supplierInfo : splitQtyBySupplierInfo.getSupplierColl()) {
            // A supplier without an ID or row index, or whose row lies past the matrix, produces
            // no rows; the other suppliers are still split.
            if (supplierInfo == null || supplierInfo.getSupplierId() == null || supplierInfo.getRow() == null
                    || supplierInfo.getRow() >= splitQty.length) {
                continue;
            }
            BigDecimal[] demand = new BigDecimal[COLUMNS];
            BigDecimal[] gap = new BigDecimal[COLUMNS];
            BigDecimal sum = BigDecimal.ZERO;
            // Because B and C start at zero, the running gap is just the negated running demand.
            // Demands 50, 34, 0 give gaps -50, -84, -84, and the last slot holds minus the
            // supplier's total.
            for (int i = 0; i < COLUMNS; i++) {
                BigDecimal qty = splitQty[supplierInfo.getRow()][i];
                // A null cell counts as zero, so neither the A row nor the running sum ever holds
                // null.
                demand[i] = qty == null ? BigDecimal.ZERO : qty;
                sum = sum.subtract(demand[i]);
                gap[i] = sum;
            }
            BigDecimal[] zero = new BigDecimal[COLUMNS];
            Arrays.fill(zero, BigDecimal.ZERO);
            result.add(of(entryRow, supplierInfo, "A", demand));
            result.add(of(entryRow, supplierInfo, "B", zero));
            // C gets its own array, so a later write into one zero row cannot show up in the
            // other.
            result.add(of(entryRow, supplierInfo, "C", zero.clone()));
            result.add(of(entryRow, supplierInfo, "D", gap));
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Stores the given array itself, so each call must receive a distinct array.
     */
    private static SplitResultInfo of(DynamicObject entryRow, QuotaSupplierInfo supplierInfo, String subType,
            BigDecimal[] array) {
        SplitResultInfo info = new SplitResultInfo();
        info.mrpid = entryRow.getLong("mrp_entryid");
        info.material = entryRow.getLong("mrp_material");
        DynamicObject unit = entryRow.getDynamicObject("mrp_baseunit");
        info.unit = unit == null ? null : (Long) unit.getPkValue();
        info.supplier = supplierInfo.getSupplierId();
        info.minPackage = supplierInfo.getPackageBatchQty();
        info.minOrder = supplierInfo.getMinBillQty();
        // The row's type is the origin's one-letter code, or null when the supplier has no origin.
        info.type = supplierInfo.getSupplierOrigin() == null ? null : supplierInfo.getSupplierOrigin().getValue();
        info.subType = subType;
        info.array = array;
        return info;
    }

    public Long getMrpid() {
        return mrpid;
    }

    public Long getMaterial() {
        return material;
    }

    public Long getUnit() {
        return unit;
    }

    public Long getSupplier() {
        return supplier;
    }

    public BigDecimal getMinPackage() {
        return minPackage;
    }

    public BigDecimal getMinOrder() {
        return minOrder;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public BigDecimal[] getArray() {
        return array;
    }
}
