// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.entity.report;

public class ReportQueryParam {
    private final FilterInfo filter;
    private final String sortInfo;

    public ReportQueryParam(FilterInfo filter, String sortInfo) {
        this.filter = filter;
        this.sortInfo = sortInfo;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    /** The column the user sorted by, as "field asc" or "field desc"; null if none. */
    public String getSortInfo() {
        return sortInfo;
    }
}
