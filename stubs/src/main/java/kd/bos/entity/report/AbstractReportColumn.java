// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.entity.report;

public class AbstractReportColumn {
}
