// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form.events;

import java.io.File;

public class ExportFileEvent {
    private final File file;

    public ExportFileEvent(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
