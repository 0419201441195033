package com.amazonaws.ivs.broadcast;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Java front for the native mixer of one session; every call passes sessionHandle, which release()
 * sets to 0.
 */
public class Mixer {
    /**
     * Add a mixer slot.
     */
    public boolean addSlot(BroadcastConfiguration.Mixer.Slot config) {
        // The flag passed to checkThread differs between methods; bind, transition and unbind pass
        // true, the queries and slot edits pass false.
        checkThread.op(false);
        return addSlot(sessionHandle, config);
    }

    /**
     * Bind a device to a slot. Returns false if the slot name is invalid.
     */
    public boolean bind(Device device, String slotName) {
        if (device == null)
            throw new IllegalArgumentException("Device cannot be null");
        // Slot names are checked in Java so a bad name returns false without reaching native code;
        // a null device throws instead.
        if (!BroadcastConfiguration.validateSlotName(slotName)) {
            return false;
        }
        checkThread.op(true);
        return bind(sessionHandle, device.getTag(), device.getDescriptor().urn, device.getDescriptor().type.ordinal(), slotName);
    }

    /**
     * Returns the slot a device is bound to.
     */
    public String getDeviceBinding(Device device) {
        if (device == null)
            throw new IllegalArgumentException("Device cannot be null");
        checkThread.op(false);
        return getDeviceBinding(sessionHandle, device.getTag());
    }

    /**
     * Returns the bindings of a slot, or an empty array if there are none or the name is invalid.
     */
    private String[] getSlotBindings(String slotName) {
        if (!BroadcastConfiguration.validateSlotName(slotName)) {
            return new String[0];
        }
        checkThread.op(false);
        String[] devices = getSlotBinding(sessionHandle, slotName);
        // Native code may return null, which is turned into an empty array so callers never see
        // null.
        if(devices == null) {
            return new String[0];
        }
        return devices;
    }

    /**
     * Returns a list of all configured mixer slots
     */
    public BroadcastConfiguration.Mixer.Slot[] getSlots() {
        checkThread.op(false);
        return getSlots(sessionHandle);
    }

    /**
     * Remove a mixer slot. Returns false if the slot name is invalid.
     */
    public boolean removeSlot(String slotName) {
        if (!BroadcastConfiguration.validateSlotName(slotName)) {
            return false;
        }
        checkThread.op(false);
        return removeSlot(sessionHandle, slotName);
    }

    /**
     * Animate a mixer slot to a target configuration over the given duration.
     * The optional completion runs once the transition has finished.
     */
    public boolean transition(String slotName, BroadcastConfiguration.Mixer.Slot transform, double duration, Runnable completion) {
        // Here the thread check runs before the name check, unlike the other methods, so a bad
        // name is rejected only after it.
        checkThread.op(true);
        if (!BroadcastConfiguration.validateSlotName(slotName)) {
            return false;
        }

        // Each transition gets a new id even with no completion; native code passes that id back
        // to onComplete.
        long id = transactionId.getAndIncrement();
        if (completion != null) {
            // Stored before the native call, so a completion that fires right away can still be
            // found.
            this.completion.put(id, completion);
        }

        return transition(sessionHandle, slotName, transform, duration, id);
    }

    /**
     * Release device from its slot.
     */
    public boolean unbind(Device device) {
        if (device == null)
            throw new IllegalArgumentException("Device cannot be null");
        checkThread.op(true);
        return unbind(sessionHandle, device.getTag());
    }

    Mixer(long handle, TypedLambda<Boolean> checkThread) {
        sessionHandle = handle;
        this.checkThread = checkThread;
        transactionId = new AtomicLong(0);
        completion = new HashMap<>();
    }

    private native boolean addSlot(long session, BroadcastConfiguration.Mixer.Slot arguments);
    private native boolean bind(long session, String deviceTag, String deviceUrn, int deviceTypeOrdinal, String slotName);
    private native String getDeviceBinding(long session, String deviceTag);
    private native String[] getSlotBinding(long session, String slotName);
    private native BroadcastConfiguration.Mixer.Slot[] getSlots(long session);
    private native boolean removeSlot(long session, String slotName);
    private native boolean transition(long session, String slotName, BroadcastConfiguration.Mixer.Slot config, double duration, long transactionId);
    private native boolean unbind(long session, String deviceTag);

    void release() {
        checkThread.op(false);
        // Later calls pass 0 as the session; stored completions are not cleared.
        this.sessionHandle = 0;
    }

    /**
     * Called with the transition id; a completion runs once and is then removed, and an id with
     * nothing stored is ignored.
     */
    private void onComplete(long id) {
        Runnable runnable = completion.get(id);
        if (runnable != null) {
            runnable.run();
            completion.remove(id);
        }
    }

    private long sessionHandle;
    private final TypedLambda<Boolean> checkThread;
    private final AtomicLong transactionId;
    private final HashMap<Long, Runnable> completion;
}
