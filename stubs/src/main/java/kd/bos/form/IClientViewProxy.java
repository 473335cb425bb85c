// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form;

public interface IClientViewProxy {
    void preInvokeControlMethod(String key, String methodName, Object... args);
}
