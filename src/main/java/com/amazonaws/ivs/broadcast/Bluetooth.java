/*
 * Manages one Bluetooth SCO audio link in static state: the device it belongs to, a three-value
 * State, a receiver for SCO state broadcasts and an optional callback. startBluetoothSco only
 * turns on a user flag. A link is requested later, when a device is discovered or activated and
 * calls establishScoConnection, which first tears down any link to another device. The receiver
 * updates State and notifies the callback on connect and disconnect; on an SCO error it schedules
 * delayed checks that either find CONNECTED or tear the link down once retries run out. All
 * handler work runs on the main looper.
 */
package com.amazonaws.ivs.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

/**
 * This class orchestrates bluetooth SCO audio connections for the user.
 */
public class Bluetooth {
    private enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Base delay for the first check after an error; later retries wait a multiple of it.
     */
    private static final long STATE_CHECK_RETRY_TIME = 500; // 500 ms

    /**
     * Set by establishScoConnection and teardownScoConnection, and by the receiver through
     * setState.
     */
    static private State state = State.DISCONNECTED;
    static private boolean userRequestedScoOn = false;
    static private String currentDeviceId = null;
    static private BroadcastReceiver receiver;
    static private BluetoothScoConnectedCallback mCallback;
    static private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * At most one delayed check is pending; each error broadcast cancels it and posts a new one.
     */
    static private DelayedTeardownRunnable mDelayedTeardownRunnable = null;

    interface BluetoothScoConnectedCallback {
        void onBluetoothScoConnected();
        void onBluetoothScoDisconnected();
    }

    private static int mRetryCount = 0;

    /**
     * Does not start SCO itself; it only lets later calls to establishScoConnection go ahead.
     */
    public static void startBluetoothSco(Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        audioManager.setBluetoothScoOn(true);
        userRequestedScoOn = true;
    }

    public static void stopBluetoothSco(Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The link and the receiver are torn down before SCO routing is turned off and the flag is
        // cleared.
        teardownScoConnection(context);
        audioManager.setBluetoothScoOn(false);
        userRequestedScoOn = false;
    }

    static void onNewBluetoothDeviceDiscovered(Context context, Device.Descriptor descriptor) {
        establishScoConnection(context, descriptor.deviceId);
    }

    static void registerBluetoothScoConnectedCallback(BluetoothScoConnectedCallback callback) {
        // An already registered callback is kept.
        if (mCallback != null)
            return;

        Logging.i("Bluetooth: registerBluetoothScoConnectedCallback");
        mCallback = callback;
    }

    static void deregisterBluetoothScoConnectedCallback() {
        Logging.i("Bluetooth: deregisterBluetoothScoConnectedCallback");
        mCallback = null;
    }

    static void onBluetoothDeviceDisconnected(Context context, Device.Descriptor descriptor) {
        // Teardown only if this event is for the current device.
        if (descriptor.deviceId.equals(currentDeviceId)) {
            teardownScoConnection(context);
            if (mCallback != null) {
                Logging.i("Bluetooth: device disconnected, so calling callback.");
                mCallback.onBluetoothScoDisconnected();
            }
        }
    }

    static void onBluetoothDeviceActivated(Context context, Device device) {
        establishScoConnection(context, device.getDescriptor().deviceId);
    }

    static void setState(State state) {
        Bluetooth.state = state;
    }

    static BluetoothScoConnectedCallback getCallback() {
        return mCallback;
    }

    static void setDelayedTeardownRunnable(DelayedTeardownRunnable mDelayedTeardownRunnable) {
        Bluetooth.mDelayedTeardownRunnable = mDelayedTeardownRunnable;
    }

    static DelayedTeardownRunnable getDelayedTeardownRunnable() {
        return mDelayedTeardownRunnable;
    }

    static Handler getHandler() {
        return mHandler;
    }

    static void onScoError(Context context, DelayedTeardownRunnable delayedTeardownRunnable) {
        // Check again to see if state changed when we got a bluetooth error
        errorRetryCheck(context, delayedTeardownRunnable);
    }

    static private void errorRetryCheck(Context context, DelayedTeardownRunnable delayedTeardownRunnable) {
        // Worked timing: an error posts the first check after 500 ms. If the link is still not
        // CONNECTED, retries are posted after 1000, 1500 and 2000 ms, each measured from the
        // previous check, and the check after the third retry tears the link down. Finding
        // CONNECTED at any check resets the count and cancels the pending check.
        if (state == State.CONNECTED) {
            mRetryCount = 0;
            mHandler.removeCallbacks(mDelayedTeardownRunnable);
            mDelayedTeardownRunnable = null;
        } else if (mRetryCount < MAX_RETRY_COUNT) {
            mRetryCount++;
            Logging.w("Bluetooth: still not CONNECTED after SCO error, retry attempt: " + mRetryCount);
            mHandler.postDelayed(delayedTeardownRunnable, STATE_CHECK_RETRY_TIME * (mRetryCount + 1));
        } else {
            Logging.w("Bluetooth: Exhausted retries after error. Tearing down SCO connection");
            teardownScoConnection(context);
        }
    }

    static void teardownScoConnection(Context context) {
        // Clearing the retry count and the pending check stops any error retry chain that is
        // running.
        mRetryCount = 0;
        mHandler.removeCallbacks(mDelayedTeardownRunnable);
        mDelayedTeardownRunnable = null;

        // The receiver is unregistered before SCO is stopped, so the resulting DISCONNECTED
        // broadcast does not reach the callback. It goes even when SCO has already reported
        // DISCONNECTED.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

        // stopBluetoothSco is called only when a device is tracked and the link is not already
        // DISCONNECTED; the device id and state are cleared before that call.
        if (currentDeviceId != null && state != State.DISCONNECTED) {
            String oldDevice = currentDeviceId;
            currentDeviceId = null;
            state = State.DISCONNECTED;
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            Logging.w("Bluetooth: Tearing down bluetooth connection with " + oldDevice);
            audioManager.stopBluetoothSco();
        }
    }

    static void establishScoConnection(Context context, String deviceId) {

        // Does nothing unless startBluetoothSco has set the flag, and does nothing when the same
        // device is already connecting or connected.
        if (!userRequestedScoOn) {
            return;
        }

        // Bluetooth SCO has already been requested on this device. Nothing to do.
        if (deviceId.equals(currentDeviceId) && (state == State.CONNECTED || state == State.CONNECTING)) {
            return;
        }

        // Any earlier device, or the same device in DISCONNECTED state, is torn down first, which
        // also unregisters the old receiver.
        if (currentDeviceId != null) {
            teardownScoConnection(context);
        }

        // The new device and CONNECTING state are set before the receiver is registered, so
        // broadcasts that follow are matched to this device.
        currentDeviceId = deviceId;
        Bluetooth.state = State.CONNECTING;

        try {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without the extra counts as SCO_AUDIO_STATE_ERROR and takes the
                    // retry path.
                    final int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                    Logging.i("Bluetooth: Bluetooth audio SCO changed to " + state);


                    // On an SCO error the state is checked again after a delay, tearing down after the retries run out
                    if( state == AudioManager.SCO_AUDIO_STATE_ERROR)
                    {
                        if(context != null)
                        {
                            // The pending check is replaced, but mRetryCount is not reset here, so
                            // repeated errors keep adding to the same count until CONNECTED or
                            // teardown.
                            getHandler().removeCallbacks(getDelayedTeardownRunnable());
                            setDelayedTeardownRunnable(new DelayedTeardownRunnable(context));

                            getHandler().postDelayed(getDelayedTeardownRunnable(), STATE_CHECK_RETRY_TIME);
                        }
                    }
                    else {
                        // Values other than these three are logged and otherwise ignored.
                        switch (state) {
                            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                                setState(State.CONNECTED);
                                if (getCallback() != null) {
                                    Logging.i("Bluetooth: connected state, so calling callback.");
                                    getCallback().onBluetoothScoConnected();
                                }
                                break;
                            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                                setState(State.CONNECTING);
                                break;
                            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                                setState(State.DISCONNECTED);
                                if (getCallback() != null) {
                                    Logging.i("Bluetooth: disconnected state, so calling callback.");
                                    getCallback().onBluetoothScoDisconnected();
                                }
                                break;
                        }
                    }
                }
            };
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            Logging.w("Bluetooth: Attempting to establish bluetooth connection with " + deviceId);
            audioManager.startBluetoothSco();
        } catch (Exception e) {
            Logging.w("Bluetooth: Could not establish bluetooth connection with " + deviceId + ": " + e.toString());
            // If registering or starting fails, the state goes back to DISCONNECTED so that a
            // later establishScoConnection call does not return early for this device.
            Bluetooth.state = State.DISCONNECTED;
        }
    }

    /**
     * Keeps the application context instead of the receiver's context. Each run calls the retry
     * check with itself, so this same instance is what gets posted again.
     */
    private static class DelayedTeardownRunnable implements Runnable {

        Context mContext;

        public DelayedTeardownRunnable(Context context) {
            this.mContext = context.getApplicationContext();
        }

        @Override
        public void run() {
            onScoError(mContext, this);
        }
    }
}
