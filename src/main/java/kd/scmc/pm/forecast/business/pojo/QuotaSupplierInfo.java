/*
 * Carries one supplier through a quota split. acceptSupplierByQuota sets the supplier, its quota
 * percentage and its row in the split array; the other fields are filled later through setters and
 * stay null until then. theoryAssignQty has a setter but no getter, so nothing here reads it back.
 */
package kd.scmc.pm.forecast.business.pojo;

import java.math.BigDecimal;

import kd.scmc.pm.forecast.common.consts.enums.SupplierOrigin;

/**
 * <p>
 * 参与拆分的供应商：来源、在拆分数组中的行号、配额比例（百分数）、最小订货量与包装倍量，以及纠偏时算出的偏差
 */
public class QuotaSupplierInfo {

    private Long supplierId;
    private SupplierOrigin supplierOrigin;
    /**
     * Index into the first dimension of the split array held by SplitQtyBySupplierInfo; boxed, so
     * null on an instance not built by the factory until setRow runs.
     */
    private Integer row;
    /**
     * A whole percentage, 60 meaning 60 percent; with no setter, only the factory assigns it.
     */
    private BigDecimal quotaRate;
    /**
     * Minimum order quantity, and below it the packaging multiple; both null unless set.
     */
    private BigDecimal minBillQty;
    private BigDecimal packageBatchQty;
    /**
     * effectPOQty through deviationQtyRate are set during correction of the split; this class
     * computes none of them.
     */
    private BigDecimal effectPOQty;
    private BigDecimal positiveDeviationQty;
    private BigDecimal theoryAssignQty;
    private BigDecimal deviationQty;
    private BigDecimal deviationQtyRate;

    /**
     * <p>
     * 配额供应商
     * @param supplierId 供应商ID
     * @param quotaRate 配额比例，60表示60%
     * @param row 拆分数组中的行号
     */
    public static QuotaSupplierInfo acceptSupplierByQuota(Long supplierId, BigDecimal quotaRate, int row) {
        // Uses the implicit constructor and sets only supplier, quota rate and row.
        QuotaSupplierInfo info = new QuotaSupplierInfo();
        info.supplierId = supplierId;
        info.quotaRate = quotaRate;
        info.row = row;
        return info;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public SupplierOrigin getSupplierOrigin() {
        return supplierOrigin;
    }

    public void setSupplierOrigin(SupplierOrigin supplierOrigin) {
        this.supplierOrigin = supplierOrigin;
    }

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public BigDecimal getQuotaRate() {
        return quotaRate;
    }

    public BigDecimal getMinBillQty() {
        return minBillQty;
    }

    public void setMinBillQty(BigDecimal minBillQty) {
        this.minBillQty = minBillQty;
    }

    public BigDecimal getPackageBatchQty() {
        return packageBatchQty;
    }

    public void setPackageBatchQty(BigDecimal packageBatchQty) {
        this.packageBatchQty = packageBatchQty;
    }

    public BigDecimal getEffectPOQty() {
        return effectPOQty;
    }

    public void setEffectPOQty(BigDecimal effectPOQty) {
        this.effectPOQty = effectPOQty;
    }

    public BigDecimal getPositiveDeviationQty() {
        return positiveDeviationQty;
    }

    public void setPositiveDeviationQty(BigDecimal positiveDeviationQty) {
        this.positiveDeviationQty = positiveDeviationQty;
    }

    public void setTheoryAssignQty(BigDecimal theoryAssignQty) {
        this.theoryAssignQty = theoryAssignQty;
    }

    public BigDecimal getDeviationQty() {
        return deviationQty;
    }

    public void setDeviationQty(BigDecimal deviationQty) {
        this.deviationQty = deviationQty;
    }

    public BigDecimal getDeviationQtyRate() {
        return deviationQtyRate;
    }

    public void setDeviationQtyRate(BigDecimal deviationQtyRate) {
        this.deviationQtyRate = deviationQtyRate;
    }
}
