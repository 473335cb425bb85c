/*
 * Carries one split result entry for automatic reply, its fields final and set once by the
 * constructor. getStartDate returns the stored Date itself, so changing that Date changes the
 * entry's start date.
 */
package kd.scmc.pm.forecast.business.pojo;

import java.util.Date;

/**
 * <p>
 * 自动回复用的拆分结果分录：分录ID、供应商、物料、预测起始日期与单据ID
 */
public class SplitEntry4AutoScp {

    private final Long entryId;
    private final Long supplier;
    private final Long material;
    private final Date startDate;
    /**
     * Id of the bill the entry belongs to; entries of one bill share it.
     */
    private final Long fid;

    public SplitEntry4AutoScp(Long entryId, Long supplier, Long material, Date startDate, Long fid) {
        this.entryId = entryId;
        this.supplier = supplier;
        this.material = material;
        this.startDate = startDate;
        this.fid = fid;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getSupplier() {
        return supplier;
    }

    public Long getMaterial() {
        return material;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Long getFid() {
        return fid;
    }
}
