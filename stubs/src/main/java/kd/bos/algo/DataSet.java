// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.algo;

/** Rows read eagerly: closing a set never spoils another one built from it. */
public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();
}
