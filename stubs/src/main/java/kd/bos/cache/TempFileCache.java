// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Keeps a file for a while; the url names it by configKey and id. */
    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);
}
