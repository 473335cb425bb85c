// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/** A column of a report: the data set field it shows and how. */
public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private LocaleString caption;
    private String fieldType;
    private boolean freeze;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    /** Zero shows as 0 rather than blank; the client reads values, so nothing changes. */
    public void setZeroShow(boolean zeroShow) {
    }
}
