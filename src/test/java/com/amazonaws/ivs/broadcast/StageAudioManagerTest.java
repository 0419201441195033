/*
 * Tests the process-wide stage audio manager and Bluetooth SCO. Presets set source, content type
 * and usage only while no Stage is alive. Publishing a Bluetooth mic switches the audio mode to
 * in-communication only while mode management is on. SCO state broadcasts matter only between
 * startBluetoothSco and stopBluetoothSco. Before each test the singleton is cleared and the SCO
 * callback deregistered, and SCO changes are simulated by broadcasting the SCO state intent and
 * idling the main looper.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** I10 stage audio configuration and I11 Bluetooth SCO. */
@RunWith(RobolectricTestRunner.class)
public class StageAudioManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Set anew before each test from a cleared singleton.
     */
    private StageAudioManager manager;

    @Before
    public void freshProcess() {
        // The manager and the SCO callback are process-wide; each test starts as a new process.
        ReflectionHelpers.setStaticField(StageAudioManager.class, "gInstance", null);
        Bluetooth.deregisterBluetoothScoConnectedCallback();
        // With the static instance cleared, this builds a fresh manager.
        manager = StageAudioManager.getInstance(app);
    }

    @Test
    public void presetSetsTheConfigurationOnlyWhileNoStageIsAlive() {
        // STUDIO maps to VOICE_PERFORMANCE source, MUSIC content and MEDIA usage.
        manager.setPreset(StageAudioManager.UseCasePreset.STUDIO);
        assertEquals(StageAudioManager.Source.VOICE_PERFORMANCE, manager.getSource());
        assertEquals(StageAudioManager.ContentType.MUSIC, manager.getContentType());
        assertEquals(StageAudioManager.Usage.MEDIA, manager.getUsage());

        // Constructing a Stage is enough to lock the preset, without joining.
        Stage stage = new Stage(app, "token", null);
        assertThrows(IllegalStateException.class, () -> manager.setPreset(StageAudioManager.UseCasePreset.VIDEO_CHAT));
        stage.release();
        // Allowed again once the stage is released; VIDEO_CHAT maps to VOICE_COMMUNICATION usage.
        manager.setPreset(StageAudioManager.UseCasePreset.VIDEO_CHAT);
        assertEquals(StageAudioManager.Usage.VOICE_COMMUNICATION, manager.getUsage());
    }

    @Test
    public void modeFollowsAPublishedBluetoothMicOnlyWhileManaged() {
        manager.setPreset(StageAudioManager.UseCasePreset.STUDIO);
        Device.Descriptor headset = microphone(Device.Descriptor.Position.BLUETOOTH, false);
        // Publishing a Bluetooth mic switches the audio mode to MODE_IN_COMMUNICATION, and
        // deregistering it puts the mode back to normal.
        manager.registerPublishAudioDevice(headset);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        manager.deregisterPublishAudioStream(headset);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // With management off, the same registration leaves the mode unchanged.
        manager.setAudioModeManagementEnabled(false);
        manager.registerPublishAudioDevice(headset);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void bluetoothScoConnectsOnRequestAndStops() {
        manager.setPreset(StageAudioManager.UseCasePreset.STUDIO);
        // Publishing the default mic hands the manager's SCO callback to Bluetooth.
        manager.registerPublishAudioDevice(microphone(Device.Descriptor.Position.UNKNOWN, true));
        Device.Descriptor headset = microphone(Device.Descriptor.Position.BLUETOOTH, false);

        // A discovered headset and a connected state before SCO is requested leave the mode
        // normal.
        Bluetooth.onNewBluetoothDeviceDiscovered(app, headset);
        scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals("no SCO before it is requested", AudioManager.MODE_NORMAL, audio.getMode());

        // Starting SCO turns it on in the AudioManager and lets the next connected broadcast set
        // in-communication mode.
        Bluetooth.startBluetoothSco(app);
        assertTrue(audio.isBluetoothScoOn());
        Bluetooth.onNewBluetoothDeviceDiscovered(app, headset);
        scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // Stopping SCO turns it off, and a later disconnect broadcast no longer changes the mode.
        Bluetooth.stopBluetoothSco(app);
        assertFalse(audio.isBluetoothScoOn());
        scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals("stopped SCO no longer listens", AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // SCO drops by itself, then is stopped: its receiver goes all the same.
        Bluetooth.startBluetoothSco(app);
        Bluetooth.onNewBluetoothDeviceDiscovered(app, headset);
        scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        Bluetooth.stopBluetoothSco(app);
        // Even when SCO dropped before being stopped, no receiver for the SCO state action
        // remains.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)).isEmpty());
    }

    /**
     * Sends an SCO state change as the system would and delivers it to registered receivers.
     */
    private void scoState(int state) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Device.Descriptor microphone(Device.Descriptor.Position position, boolean isDefault) {
        Device.Descriptor d = new Device.Descriptor();
        // The id uses the position's name, so a Bluetooth mic gets id BLUETOOTH-mic and urn
        // microphone:BLUETOOTH-mic.
        d.deviceId = position + "-mic";
        d.urn = "microphone:" + d.deviceId;
        d.type = Device.Descriptor.DeviceType.MICROPHONE;
        d.position = position;
        d.isDefault = isDefault;
        d.streams = new Device.Descriptor.StreamType[]{Device.Descriptor.StreamType.PCM};
        return d;
    }
}
