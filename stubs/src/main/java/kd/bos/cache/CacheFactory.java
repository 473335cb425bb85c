// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.cache;

import kd.bos.stub.TempFiles;

public class CacheFactory {
    private static final CacheFactory common = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return common;
    }

    public TempFileCache getTempFileCache() {
        return TempFiles.get();
    }
}
