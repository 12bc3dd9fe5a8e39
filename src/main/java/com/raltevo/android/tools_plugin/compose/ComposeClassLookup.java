/*
 * Resolves Compose, activity and navigation types reflectively through ComposeClassRegistry, so
 * callers get a Class or NavHostWrapper, or null, without referring to the registry's methods
 * directly. Each getter passes as many dummy arguments as the registry method it targets has
 * parameters, since those methods are told apart by their parameter count. Every getter catches
 * any Throwable and checks the result's type, so a failing lookup or an unexpected return value
 * becomes null, and callers must handle null.
 */
package com.raltevo.android.tools_plugin.compose;

import com.soltefen.mobile.utils.ReflectionUtils;
import com.raltevo.android.tools_plugin.navhost.NavHostWrapper;

public class ComposeClassLookup {

    public static Class<?> getOwnerClass() {
        try {
            // One argument reaches getOwnerClass(int); the registry ignores the value 0 itself.
            Object wrapper = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(ComposeClassRegistry.class, 0);
            if (wrapper instanceof Class<?>) {
                return (Class<?>)wrapper;
            }
            return null;
        } catch (Throwable e) {
            return  null;
        }
    }

    public static NavHostWrapper getNavWrapper(Object navController) {
        try {
            // The controller plus one int make two arguments, matching wrapNavController; a
            // controller that is not a NavHostController comes back as null and fails the
            // instanceof check.
            Object wrapper = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(ComposeClassRegistry.class, navController, 0);
            if (wrapper instanceof NavHostWrapper) {
                return (NavHostWrapper)wrapper;
            }
            return null;
        } catch (Throwable e) {
            return  null;
        }
    }

    public static Class<?> getActivityClass() {
        try {
            // With no arguments, the zero-parameter getActivityClass is selected.
            Object wrapper = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(ComposeClassRegistry.class);
            if (wrapper instanceof Class<?>) {
                return (Class<?>)wrapper;
            }
            return null;
        } catch (Throwable e) {
            return  null;
        }
    }

    public static Class<?> getDelegatingNodeClass() {
        try {
            // Six ints select the six-parameter registry method, which returns DelegatingNode.
            Object wrapper = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(ComposeClassRegistry.class, 0, 1, 2, 3, 4, 5);
            if (wrapper instanceof Class<?>) {
                return (Class<?>)wrapper;
            }
            return null;
        } catch (Throwable e) {
            return  null;
        }
    }

    public static Class<?> getNodeChainClass() {
        try {
            Object wrapper = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(ComposeClassRegistry.class, 0, 1, 2, 3);
            if (wrapper instanceof Class<?>) {
                return (Class<?>)wrapper;
            }
            return null;
        } catch (Throwable e) {
            return  null;
        }
    }

    public static Class<?> getNodeKindClass() {
        try {
            // Seven ints reach getNodeKindClass, the only registry method with seven parameters.
            Object wrapper = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(ComposeClassRegistry.class, 0, 1, 2, 3, 4, 5, 6);
            if (wrapper instanceof Class<?>) {
                return (Class<?>)wrapper;
            }
            return null;
        } catch (Throwable e) {
            return  null;
        }
    }

    public static Class<?> getSemanticsNodeClass() {
        try {
            Object wrapper = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(ComposeClassRegistry.class, 0, 1, 2, 3, 4);
            if (wrapper instanceof Class<?>) {
                return (Class<?>)wrapper;
            }
            return null;
        } catch (Throwable e) {
            return  null;
        }
    }

    public static Class<?> getNodeClass() {
        try {
            Object wrapper = ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(ComposeClassRegistry.class, 0, 1, 2);
            if (wrapper instanceof Class<?>) {
                return (Class<?>)wrapper;
            }
            return null;
        } catch (Throwable e) {
            return  null;
        }
    }

}
