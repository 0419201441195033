package com.amazonaws.ivs.broadcast;

/**
 * Told when devices are added to or removed from the system.
 */
interface DevicesChangedCallback {
    /**
     * Package-private interface, so only SDK code implements it.
     */
    void devicesAdded(Device.Descriptor[] descriptors);

    void devicesRemoved(Device.Descriptor[] descriptors);
}
