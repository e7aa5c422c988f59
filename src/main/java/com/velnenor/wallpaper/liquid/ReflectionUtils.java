package com.velnenor.wallpaper.liquid;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches methods that the SDK does not expose, such as the ones of android.os.SystemProperties.
 */
public class ReflectionUtils {

    /**
     * Looks up a public method by name.
     *
     * @param className
     *            The fully qualified name of the class holding the method.
     * @param methodName
     *            The name of the method.
     * @param returnType
     *            The type the method returns.
     * @param parameterTypes
     *            The types of the method's parameters.
     * @return The method, or null if the class or such a method isn't there.
     */
    public static Method getMethod(String className, String methodName, Class<?> returnType,
            Class<?>... parameterTypes) {
        try {
            Method method = Class.forName(className).getMethod(methodName, parameterTypes);
            return method.getReturnType() == returnType ? method : null;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Invokes a method and returns its result as the given type.
     *
     * @param method
     *            The method to invoke.
     * @param receiver
     *            The object to invoke it on, or null for a static method.
     * @param nullResult
     *            What is returned in place of a null result.
     * @param resultType
     *            The type of the result.
     * @param args
     *            The arguments of the call.
     * @return The result of the call.
     * @throws RuntimeException
     *             If the invocation fails.
     */
    public static <T> T invokeMethod(Method method, Object receiver, T nullResult,
            Class<T> resultType, Object... args) {
        try {
            Object result = method.invoke(receiver, args);
            return result == null ? nullResult : resultType.cast(result);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
