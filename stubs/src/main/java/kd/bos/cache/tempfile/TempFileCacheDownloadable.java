// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {
    Content get(String configKey, String id);

    interface Content {
        InputStream getInputStream();
    }
}
