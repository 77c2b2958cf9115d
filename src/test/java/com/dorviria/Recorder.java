package com.dorviria;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * An app's listener or handler that records every call made on it.
 */
public final class Recorder {
    private Recorder() {
    }

    /** Records every call on {@code type} (an interface of void methods) in log as "tag.method[args]". */
    public static <T> T of(Class<T> type, final String tag, final List<String> log) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method m, Object[] a) {
                if (m.getDeclaringClass() == Object.class) {
                    return m.getName().equals("equals") ? proxy == a[0]
                            : m.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : tag;
                }
                log.add(tag + "." + m.getName() + (a == null ? "[]" : Arrays.deepToString(a)));
                return null;
            }
        }));
    }
}
