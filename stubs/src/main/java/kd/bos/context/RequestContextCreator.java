// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.context;

public class RequestContextCreator {
    /** The context a pool thread works in: the current one, the stand-in having one for all. */
    public static RequestContext createForThreadPool() {
        return RequestContext.get();
    }
}
