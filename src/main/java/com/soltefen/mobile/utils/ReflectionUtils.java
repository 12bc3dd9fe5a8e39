package com.soltefen.mobile.utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection helpers that let the recorder recognise and call into optional libraries (Flutter,
 * Compose) by class name, without linking against them.
 */
public class ReflectionUtils {

    private static final ReflectionUtils INSTANCE = new ReflectionUtils();

    public static ReflectionUtils getInstance() {
        return INSTANCE;
    }

    /**
     * True when the object's class, one of its superclasses or one of the interfaces they
     * implement has the given fully qualified name. A null object or name gives false.
     */
    public boolean instanceOf(String className, Object object) {
        if (className == null || object == null) {
            return false;
        }
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            if (className.equals(c.getName()) || implementsInterface(c, className)) {
                return true;
            }
        }
        return false;
    }

    private static boolean implementsInterface(Class<?> c, String className) {
        for (Class<?> i : c.getInterfaces()) {
            if (className.equals(i.getName()) || implementsInterface(i, className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls the static method declared by aClass whose number of parameters is args.length and
     * returns its result. Synthetic methods (added by compilers and coverage tools) are skipped.
     * Returns null when no such method exists; exceptions of the call are thrown to the caller.
     */
    public static Object invokeStaticMethodFromDeclaredClassByNumberOfParams(Class<?> aClass, Object... args) throws Exception {
        int count = args == null ? 0 : args.length;
        for (Method method : aClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && !method.isSynthetic() && !method.isBridge()
                    && method.getParameterTypes().length == count) {
                method.setAccessible(true);
                return method.invoke(null, count == 0 ? new Object[0] : args);
            }
        }
        return null;
    }
}
