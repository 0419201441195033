// Stand-in for the IVS SDK's native core (the "broadcastcore" .so, not served) and for the IVS stage
// service behind it. The Robolectric shadows in this package (registered in robolectric.properties)
// replace the SDK's natives and keep their state here: every native object gets a non-zero handle,
// and the stages joined with one token form one shared stage. Natives without a shadow keep
// Robolectric's defaults (com.amazonaws.ivs is instrumented).
package standin.ivs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The native objects by handle and the shared stages by token.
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
     * @return the object kept under the handle, or null once it is freed.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(long handle) {
        return (T) objects.get(handle);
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

    static synchronized void dropIfEmpty(SharedStage stage) {
        if (stage.members.isEmpty()) {
            stages.remove(stage.token);
        }
    }

    /**
     * One stage of the stage service: its members by participant id, in joining order.
     */
    public static final class SharedStage {
        public final String token;
        final Map<String, Object> members = new LinkedHashMap<>();
        private int lastParticipant;

        SharedStage(String token) {
            this.token = token;
        }

        /**
         * Adds a member and returns its new participant id.
         */
        public synchronized String join(Object member) {
            String participantId = "participant-" + (++lastParticipant);
            members.put(participantId, member);
            return participantId;
        }

        public synchronized void leave(String participantId) {
            members.remove(participantId);
            dropIfEmpty(this);
        }

        /**
         * @return the members other than the given one.
         */
        @SuppressWarnings("unchecked")
        public synchronized <T> List<T> others(String participantId) {
            List<T> result = new ArrayList<>();
            for (Map.Entry<String, Object> e : members.entrySet()) {
                if (!e.getKey().equals(participantId)) {
                    result.add((T) e.getValue());
                }
            }
            return result;
        }
    }
}
