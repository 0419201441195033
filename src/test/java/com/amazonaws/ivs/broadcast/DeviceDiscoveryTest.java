/*
 * Each test starts from a back camera "0" and one built-in microphone, with camera and
 * record-audio permissions granted, then drives DeviceDiscovery. The tests cover listing local
 * devices and notifying listeners of devices added and removed, feeding custom audio and image
 * sources, building each kind of preview, and getting a camera's input surface once its preview is
 * requested. Device changes, stats and frames are delivered through the main looper, so each test
 * idles it before checking what its callbacks collected. Every test releases what it created,
 * ending with the discovery.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/** I2-I5: local devices, custom sources, previews and camera capture on the native core stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    /** A back camera "0" and a built-in microphone, with the camera and record audio permissions. */
    @Before
    public void setUp() {
        // Camera "0" faces back, has a sensor orientation of 90 and offers a single 1920x1080
        // output size.
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics characteristics = shadowOf(camera);
        characteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        characteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        characteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).build());
        // Its id "0" shows up as urn camera:0 in the listing.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
        List<AudioDeviceInfo> inputs = new ArrayList<>();
        inputs.add(microphone(AudioDeviceInfo.TYPE_BUILTIN_MIC));
        // The built-in mic gets id 15 from microphone(), which makes its urn microphone:15:.
        shadowOf(audioManager).setInputDevices(inputs);
        // The user grants the runtime permissions the app's manifest asks for.
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            context.getPackageManager().grantRuntimePermission(context.getPackageName(), permission, Process.myUserHandle());
        }
    }

    /** An input device (role 1) of the type, with the type as id and any format; the builder makes outputs. */
    private static AudioDeviceInfo microphone(int type) {
        // Role, type and id live on the device's private port, so they are set by reflection after
        // the builder runs.
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().build();
        Object port = ReflectionHelpers.getField(info, "mPort");
        ReflectionHelpers.setField(port, "mRole", 1);
        // The public type is mapped to the internal input code through AudioDeviceInfo's own
        // converter, so the info reports the public type back.
        ReflectionHelpers.setField(port, "mType", ReflectionHelpers.callStaticMethod(AudioDeviceInfo.class,
                "convertDeviceTypeToInternalInputDevice", ReflectionHelpers.ClassParameter.from(int.class, type)));
        // The id is the type itself, so the built-in mic has id 15 and a USB headset has id 22.
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", type);
        // Empty arrays give the port no rates, masks or formats instead of leaving these fields
        // unset.
        for (String values : new String[]{"mSamplingRates", "mChannelMasks", "mChannelIndexMasks", "mFormats"}) {
            ReflectionHelpers.setField(port, values, new int[0]);
        }
        return info;
    }

    @Test
    public void listsTheCameraAndMicrophonesAndroidReportsAndTellsListenersOfANewOne() throws Exception {
        DeviceDiscovery discovery = new DeviceDiscovery(context);
        List<String> urns = new ArrayList<>();
        for (Device device : discovery.listLocalDevices()) {
            urns.add(device.getDescriptor().urn);
        }
        // The order is the camera first, then a microphone entry with id -1, then the built-in
        // mic.
        assertEquals("[camera:0, microphone:-1, microphone:15:]", urns.toString());

        List<String> added = new ArrayList<>();
        // Additions are recorded by urn and removals by urn with a leading "-"; after its first
        // removal the listener unregisters itself.
        discovery.addOnDevicesChangedListener(new DeviceDiscovery.OnDevicesChangedListener() {
            @Override
            public void onDevicesAdded(DeviceDiscovery d, Collection<Device> devices) {
                for (Device device : devices) {
                    added.add(device.getDescriptor().urn);
                }
            }

            @Override
            public void onDevicesRemoved(DeviceDiscovery d, Collection<Device> devices) {
                for (Device device : devices) {
                    added.add("-" + device.getDescriptor().urn);
                }
                // A listener may leave from inside its own callback.
                d.removeOnDevicesChangedListener(this);
            }
        });
        // The true flag asks the audio manager shadow to notify its device callbacks of the new
        // input.
        shadowOf(audioManager).addInputDevice(microphone(AudioDeviceInfo.TYPE_USB_HEADSET), true);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the new USB mic is reported, not the devices already listed.
        assertEquals("[microphone:22:]", added.toString());
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Camera "1" reuses camera 0's characteristics.
        shadowOf(cameras).addCamera("1", cameras.getCameraCharacteristics("0"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cameras).removeCamera("1");
        shadowOf(Looper.getMainLooper()).idle();
        // The addition and then the removal of camera "1" are both seen, in that order.
        assertEquals("[microphone:22:, camera:1, -camera:1]", added.toString());
        discovery.release();
    }

    @Test
    public void customSourcesTakeBuffersAndFramesAndRefuseAnOversizeBuffer() {
        DeviceDiscovery discovery = new DeviceDiscovery(context);
        // Mono, 48 kHz, 16-bit samples.
        CustomAudioSource audio = discovery.createAudioInputSource(1, BroadcastConfiguration.AudioSampleRate.RATE_48000, AudioDevice.Format.INT16);
        List<Float> levels = new ArrayList<>();
        audio.setStatsCallback((rms, peak) -> levels.add(rms));
        // 960 bytes hold 480 samples of 16384, which is half of full scale.
        ByteBuffer buffer = ByteBuffer.allocateDirect(960).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 480; i++) {
            buffer.putShort((short) 16384);
        }
        // The return value counts samples: 960 bytes at 2 bytes per mono sample gives 480.
        assertEquals(480, audio.appendBuffer(buffer, 960, 0));
        // 961 bytes is more than the buffer holds, so the buffer is refused with -1.
        assertEquals(-1, audio.appendBuffer(buffer, 961, 10_000));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the accepted buffer produces stats; a constant 16384 gives an RMS of 16384/32768 =
        // 0.5.
        assertEquals(1, levels.size());
        assertEquals(0.5f, levels.get(0), 1e-4f);

        CustomImageSource image = discovery.createImageInputSource(new BroadcastConfiguration.Vec2(640, 360));
        List<ImageDeviceFrame> frames = new ArrayList<>();
        image.setOnFrameCallback(frames::add);
        // Drawing on the input surface and posting the canvas delivers one frame after the looper
        // is idled.
        Canvas canvas = image.getInputSurface().lockCanvas(null);
        canvas.drawColor(0xff00ff00);
        image.getInputSurface().unlockCanvasAndPost(canvas);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, frames.size());
        image.release();
        audio.release();
        discovery.release();
    }

    @Test
    public void eachPreviewKindIsBuilt() {
        DeviceDiscovery discovery = new DeviceDiscovery(context);
        CustomImageSource image = discovery.createImageInputSource(new BroadcastConfiguration.Vec2(640, 360));
        // After release the target refuses further calls, as the IllegalStateException on
        // setMirrored shows.
        ImagePreviewSurfaceTarget target = image.getPreviewSurfaceTarget();
        assertNotNull(target);
        target.release();
        assertThrows(IllegalStateException.class, () -> target.setMirrored(true));
        assertNotNull(image.getPreviewSurfaceView());
        // The texture view already has its surface texture when it is handed out.
        assertNotNull(image.getPreviewTextureView().getSurfaceTexture());
        assertNotNull(image.getPreviewView());
        image.release();
        discovery.release();
    }

    @Test
    public void previewingTheCameraOpensItAndHandsItItsInputSurface() {
        DeviceDiscovery discovery = new DeviceDiscovery(context);
        // The camera is the first device listed; it has no input surface until a preview is asked
        // for.
        CameraSource camera = (CameraSource) discovery.listLocalDevices().get(0);
        assertNull(camera.getInputSurface());

        // Asking for a preview opens the camera, and the input surface is set once the looper
        // runs.
        camera.getPreviewSurfaceView();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(camera.getInputSurface());
        discovery.release();
    }
}
