/*
 * Drives the arity sweeps by reflection. components and callbackType pick the classes for arity n,
 * overload finds the builder method taking them, and recorder builds a proxy callback that appends
 * each call's arguments to a list that the test reads after progress. value, mutValue and record
 * work on the Sweep{k} records and their views through their value methods. invoke runs these
 * calls and rethrows the callee's unchecked exceptions unchanged.
 */
package io.github.meltevan.flecs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Calls the 1..32 copies of an overload by reflection and records what their callbacks receive, so
 * that each arity is checked slot by slot with the same test.
 */
final class Sweep {
    /**
     * Index k - 1 holds Sweep{k}, so slot k of an overload and record(k, ...) both use position k
     * - 1.
     */
    static final Class<?>[] COMPONENTS = {
            Sweep1.class, Sweep2.class, Sweep3.class, Sweep4.class, Sweep5.class, Sweep6.class, Sweep7.class,
            Sweep8.class, Sweep9.class, Sweep10.class, Sweep11.class, Sweep12.class, Sweep13.class,
            Sweep14.class, Sweep15.class, Sweep16.class, Sweep17.class, Sweep18.class, Sweep19.class,
            Sweep20.class, Sweep21.class, Sweep22.class, Sweep23.class, Sweep24.class, Sweep25.class,
            Sweep26.class, Sweep27.class, Sweep28.class, Sweep29.class, Sweep30.class, Sweep31.class,
            Sweep32.class
    };

    private Sweep() {
    }

    static Class<?>[] components(int n) {
        // Returns the first n entries: for n = 3, that is Sweep1..Sweep3.
        return Arrays.copyOf(COMPONENTS, n);
    }

    static Class<?> callbackType(String pattern, int n) {
        try {
            // For pattern "Component%dCallback" and n = 3, this loads
            // io.github.meltevan.flecs.Component3Callback.
            return Class.forName("io.github.meltevan.flecs." + String.format(pattern, n));
        } catch (ClassNotFoundException e) {
            return fail("no callback type " + String.format(pattern, n));
        }
    }

    static Method overload(Class<?> owner, String name, int n, Class<?> callbackType) {
        // The signature is n Class parameters followed by the callback: for n = 2, (Class, Class,
        // callbackType).
        Class<?>[] parameters = new Class<?>[n + 1];
        Arrays.fill(parameters, Class.class);
        parameters[n] = callbackType;
        try {
            return owner.getMethod(name, parameters);
        } catch (NoSuchMethodException e) {
            return fail("no " + owner.getSimpleName() + "." + name + " with " + n + " classes and " + callbackType.getSimpleName());
        }
    }

    static Object recorder(Class<?> callbackType, List<Object[]> calls) {
        return recorder(callbackType, calls, args -> Boolean.TRUE);
    }

    /**
     * The recorded copy holds each view's value at call time, since a view is re-pointed per row.
     */
    static Object recorder(Class<?> callbackType, List<Object[]> calls, Function<Object[], Object> answer) {
        return Proxy.newProxyInstance(Sweep.class.getClassLoader(), new Class<?>[]{callbackType}, (proxy, method, args) -> {
            // Object methods get identity answers and toString gets the callback's name, so these
            // calls are never recorded as callback calls.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> callbackType.getSimpleName();
                };
            }
            // The clone leaves args as they are for answer, which still gets the live views; only
            // the stored copy has Integers in place of views.
            Object[] copy = args.clone();
            for (int i = 0; i < copy.length; i++) {
                if (copy[i] instanceof ComponentView) {
                    copy[i] = value(copy[i]);
                }
            }
            calls.add(copy);
            Object result = answer.apply(args);
            // Only boolean-returning callbacks get answer's result; void ones get null.
            return method.getReturnType() == boolean.class ? result : null;
        });
    }

    static int value(Object recordOrView) {
        // Calls the public no-argument value() and unboxes it, so it serves both a Sweep record
        // and a view.
        return (Integer) invoke(method(recordOrView.getClass(), "value"), recordOrView);
    }

    static Object mutValue(Object mutView, int v) {
        return invoke(method(mutView.getClass(), "value", int.class), mutView, v);
    }

    static Object record(int k, int value) {
        try {
            // Uses the one-argument constructor; k must be 1..32, and k = 0 throws
            // ArrayIndexOutOfBoundsException.
            return COMPONENTS[k - 1].getDeclaredConstructor(int.class).newInstance(value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object invoke(Method m, Object target, Object... args) {
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unchecked causes are rethrown unwrapped so that callers, such as the sweep test
            // catching RuntimeException, see the builder's own exception; checked causes become an
            // AssertionError.
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error r) {
                throw r;
            }
            throw new AssertionError(e.getCause());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Method method(Class<?> type, String name, Class<?>... parameters) {
        try {
            return type.getMethod(name, parameters);
        } catch (NoSuchMethodException e) {
            return fail(type.getSimpleName() + " has no " + name);
        }
    }
}
