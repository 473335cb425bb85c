// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
