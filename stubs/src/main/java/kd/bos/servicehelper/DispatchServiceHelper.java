// Stand-in for the host platform: calls a business service another app registers.
package kd.bos.servicehelper;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    /**
     * Creates the class registered under service.&lt;app&gt;.&lt;module&gt;.&lt;serviceName&gt; in
     * registry/*.properties and calls its public method of that name that takes these arguments.
     */
    public static Object invokeBizService(String app, String module, String serviceName, String methodName, Object... args) {
        // Here the call runs in this process by reflection on a registered class; the platform
        // routes it by app and module to where that service is deployed.
        String key = "service." + app + "." + module + "." + serviceName;
        Object service = stubs.Registry.newInstance(key);
        Object[] params = args == null ? new Object[0] : args;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), params)) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(key + "." + methodName + " failed", cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(key + "." + methodName + " cannot be called", e);
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " for these arguments in " + service.getClass().getName());
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
