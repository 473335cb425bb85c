// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    DataSet finish();
}
