// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.list.plugin;

import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {
    /** The list export has read the bills it will write. */
    public void afterQueryOfExport(AfterQueryOfExportEvent event) {
    }

    /** The list export has written its file, before the user downloads it. */
    public void afterExportFile(ExportFileEvent event) {
    }
}
