// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
