// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.stub.Meta;

/**
 * Calls a micro-service of an application. The services are listed in the class-path folder
 * services/, one properties file per application: cloud.app.ServiceName = implementing class.
 */
public class DispatchServiceHelper {
    private static Properties registry;
    private static final Map<String, Object> instances = new HashMap<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = service(cloudId + "." + appId + "." + serviceName);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                try {
                    return m.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " on service " + serviceName);
    }

    private static synchronized Object service(String key) {
        if (registry == null) {
            registry = new Properties();
            for (String text : Meta.readAll("services")) {
                try {
                    registry.load(new StringReader(text));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        String className = registry.getProperty(key);
        if (className == null) {
            throw new IllegalArgumentException("no service registered as " + key);
        }
        // Here each service key gets one instance, made with its no-argument constructor and
        // reused, and the call runs in this process; the platform dispatches it to the
        // application's service instead.
        return instances.computeIfAbsent(key, k -> {
            try {
                return Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
