// Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: calls the named method of the service that
// ServiceFactory hands out, in this process.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        Object service = ServiceFactory.getService(serviceName);
        try {
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(serviceName + "." + methodName + " failed", e);
        }
        throw new IllegalStateException("no method " + serviceName + "." + methodName);
    }
}
