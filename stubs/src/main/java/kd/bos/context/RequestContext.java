// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.context;

/** Who is working: one current user for the whole stand-in, settable. */
public class RequestContext {
    private static final RequestContext current = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
