package com.amazonaws.ivs.broadcast;

/**
 * An image device that captures the screen; native code creates it.
 */
public abstract class ScreenSource extends ImageDevice {
}
