// Stand-in for the IVS SDK's native core (the "broadcastcore" .so, not served) and for the IVS stage
// service behind it. The Robolectric shadows in this package (registered in robolectric.properties)
// replace the SDK's natives and keep their state here: every native object gets a non-zero handle,
// and the stages joined with one token form one shared stage. Natives without a shadow keep
// Robolectric's defaults (com.amazonaws.ivs is instrumented).
package standin.ivs;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The native objects by handle, the shared stages by token, and the calls native code makes into
 * the SDK's Java objects. One lock guards all of it.
 */
public final class NativeCore {
    private static final Map<Long, Object> objects = new HashMap<>();
    private static final Map<String, SharedStage> stages = new HashMap<>();
    private static long lastHandle;

    private NativeCore() {
    }

    /**
     * Keeps a native object and returns its handle, never 0.
     */
    public static synchronized long newHandle(Object object) {
        objects.put(++lastHandle, object);
        return lastHandle;
    }

    /**
     * @return the object kept under the handle, or null once it is freed or of another type.
     */
    public static synchronized <T> T get(long handle, Class<T> type) {
        Object object = objects.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    /**
     * @return every live native object of the type.
     */
    public static synchronized <T> List<T> all(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object object : objects.values()) {
            if (type.isInstance(object)) {
                result.add(type.cast(object));
            }
        }
        return result;
    }

    public static synchronized void free(long handle) {
        objects.remove(handle);
    }

    /**
     * The stage joined with this token; made on the first join, dropped when its last member goes.
     */
    public static synchronized SharedStage stage(String token) {
        return stages.computeIfAbsent(token, SharedStage::new);
    }

    /**
     * Calls a method of an SDK object the way native code does, whatever its visibility; the name
     * must be unique in the object's class and superclasses.
     */
    public static Object invoke(Object target, String name, Object... args) {
        return call(target.getClass(), target, name, args);
    }

    /**
     * Calls a static method of an SDK class by name, whatever its visibility.
     */
    public static Object invokeStatic(String className, String name, Object... args) {
        return call(sdkClass(className), null, name, args);
    }

    /**
     * @return the SDK class of this simple name, public or not.
     */
    public static Class<?> sdkClass(String simpleName) {
        try {
            return Class.forName("com.amazonaws.ivs.broadcast." + simpleName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(simpleName, e);
        }
    }

    private static Object call(Class<?> type, Object target, String name, Object... args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException(name, e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    /**
     * Creates an SDK object through its constructor with this many parameters, whatever its
     * visibility, as native code does.
     */
    public static <T> T make(Class<T> type, Object... args) {
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                try {
                    return type.cast(c.newInstance(args));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(type.getName(), e);
                }
            }
        }
        throw new IllegalArgumentException("no constructor for " + type.getName());
    }

    /**
     * One stage of the stage service: its members by participant id, in joining order.
     */
    public static final class SharedStage {
        public final String token;
        private final Map<String, Object> members = new LinkedHashMap<>();
        private int lastParticipant;

        SharedStage(String token) {
            this.token = token;
        }

        /**
         * Adds a member and returns its new participant id.
         */
        public String join(Object member) {
            synchronized (NativeCore.class) {
                String participantId = "participant-" + (++lastParticipant);
                members.put(participantId, member);
                return participantId;
            }
        }

        public void leave(String participantId) {
            synchronized (NativeCore.class) {
                members.remove(participantId);
                if (members.isEmpty()) {
                    stages.remove(token);
                }
            }
        }

        public <T> T member(String participantId, Class<T> type) {
            synchronized (NativeCore.class) {
                Object member = members.get(participantId);
                return type.isInstance(member) ? type.cast(member) : null;
            }
        }

        /**
         * @return the members other than the given one, in joining order.
         */
        public <T> List<T> others(String participantId, Class<T> type) {
            synchronized (NativeCore.class) {
                List<T> result = new ArrayList<>();
                for (Map.Entry<String, Object> e : members.entrySet()) {
                    if (!e.getKey().equals(participantId) && type.isInstance(e.getValue())) {
                        result.add(type.cast(e.getValue()));
                    }
                }
                return result;
            }
        }
    }
}
