/*
 * Carries one purchase order line's supplier, material, ordered and received base quantities and
 * creation time. It is filled only through the static factory, which turns null quantities into
 * zero so that getRemainQty can subtract without null checks.
 */
package kd.scmc.pm.forecast.business.pojo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * <p>
 * 采购订单行的供应商数量：订单数量、已收货数量与剩余（在途）数量
 */
public class SupplierQtyInfo {

    private Long supplier;
    private Long material;
    private BigDecimal qty;
    private BigDecimal receiveQty;
    private Date createDate;

    /**
     * <p>
     * 按采购订单行构造；数量为空时按0计
     * @param supplierId 供应商ID
     * @param materialId 物料（采购信息）ID
     * @param qty 基本数量
     * @param receiveQty 已收货基本数量
     * @param createTime 订单创建时间
     */
    public static SupplierQtyInfo acceptSupplierQtyInfo(Long supplierId, Long materialId, BigDecimal qty,
            BigDecimal receiveQty, Date createTime) {
        SupplierQtyInfo info = new SupplierQtyInfo();
        info.supplier = supplierId;
        info.material = materialId;
        info.qty = qty == null ? BigDecimal.ZERO : qty;
        info.receiveQty = receiveQty == null ? BigDecimal.ZERO : receiveQty;
        info.createDate = createTime;
        return info;
    }

    public Long getSupplier() {
        return supplier;
    }

    public Long getMaterial() {
        return material;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public Date getCreateDate() {
        return createDate;
    }

    /**
     * <p>
     * 剩余数量 = 数量 - 已收货数量
     */
    public BigDecimal getRemainQty() {
        // For example, 100 ordered with 70 received leaves 30. Over-receipt is not clamped, so
        // receiving 120 gives -20.
        return qty.subtract(receiveQty);
    }
}
