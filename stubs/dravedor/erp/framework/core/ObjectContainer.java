// Stand-in for the ERP framework's class of the same name, which can't be had here; written from
// GOT's own calls to it.
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance per class, made with its no-arg constructor on first request.
 */
public final class ObjectContainer {

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    private ObjectContainer() {
    }

    public static <T> T getInstance(Class<T> type) {
        return type.cast(INSTANCES.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + key.getName(), e);
            }
        }));
    }
}
