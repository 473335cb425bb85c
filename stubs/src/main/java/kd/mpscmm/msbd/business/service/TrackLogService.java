// Stand-in for kd.mpscmm (helpers of another application): only what this project calls.
package kd.mpscmm.msbd.business.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Track log: lines tagged with the module go to the log. */
public class TrackLogService {
    private final Log log;
    private final String module;

    public TrackLogService(Class<?> type, String module) {
        this.log = LogFactory.getLog(type);
        this.module = module;
    }

    public void startInfo(String msg) {
        log.info("[" + module + "] start " + msg);
    }

    public void endInfo(String msg) {
        log.info("[" + module + "] end " + msg);
    }
}
