// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.db.tx;

import kd.bos.stub.Db;

/** A transaction on the connection DB uses; the outermost handle commits or rolls back on close. */
public class TXHandle implements AutoCloseable {
    TXHandle() {
        Db.begin();
    }

    public void markRollback() {
        Db.markRollback();
    }

    @Override
    public void close() {
        Db.end();
    }
}
