// Stand-in for the IVS native core (see NativeCore): device discovery's native object, the local cameras and microphones, and the custom audio and image input sources it creates.
package standin.ivs;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.amazonaws.ivs.broadcast.AudioSource;
import com.amazonaws.ivs.broadcast.CameraSource;
import com.amazonaws.ivs.broadcast.CustomAudioSource;
import com.amazonaws.ivs.broadcast.CustomImageSource;
import com.amazonaws.ivs.broadcast.Device;
import com.amazonaws.ivs.broadcast.DeviceDiscovery;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DeviceDiscovery.class)
public class ShadowDeviceDiscovery {
    @Implementation
    protected long instantiate(Context context) {
        return NativeCore.newHandle(context);
    }

    @Implementation
    protected void releaseImpl(long handle) {
        NativeCore.free(handle);
    }

    /**
     * The cameras (with the camera permission) and microphones (with the record audio permission)
     * that Android reports, each on a new input of the native core.
     */
    @Implementation
    protected static Device[] listLocalDevicesImpl(Context context, boolean setHandset, boolean recordAudioPermissionGranted) {
        List<Device> devices = new ArrayList<>();
        if (setHandset) {
            for (Device.Descriptor camera : (Device.Descriptor[]) NativeCore.invokeStatic("CameraSource", "getCameraDevices", context)) {
                ShadowSurfaceSource.ImageInput input = new ShadowSurfaceSource.ImageInput();
                long handle = NativeCore.newHandle(input);
                input.tag = "camera-" + handle;
                devices.add(NativeCore.make(CameraSource.class, camera, context,
                        new Handler(Looper.getMainLooper()), input.tag, handle));
            }
        }
        if (recordAudioPermissionGranted) {
            for (Device.Descriptor microphone : (Device.Descriptor[]) NativeCore.invokeStatic("AudioSource", "getAudioDevices", context)) {
                ShadowAudioSource.AudioInput input = new ShadowAudioSource.AudioInput();
                input.channels = microphone.channelCount;
                input.format = microphone.audioFormat;
                long handle = NativeCore.newHandle(input);
                input.tag = "microphone-" + handle;
                devices.add(NativeCore.make(AudioSource.class, microphone, input.tag, handle));
            }
        }
        return devices.toArray(new Device[0]);
    }

    /** A custom audio source on a new audio input of the native core. */
    @Implementation
    protected static Device createAudioInputSource() {
        ShadowAudioSource.AudioInput input = new ShadowAudioSource.AudioInput();
        long handle = NativeCore.newHandle(input);
        input.tag = "custom-audio-" + handle;
        return NativeCore.make(CustomAudioSource.class, input.tag, handle);
    }

    /** A custom image source whose input surface is a texture of the given size. */
    @Implementation
    protected static Device createImageInputSource(Context context, float width, float height) {
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize((int) width, (int) height);
        ShadowSurfaceSource.ImageInput input = new ShadowSurfaceSource.ImageInput();
        input.width = (int) width;
        input.height = (int) height;
        long handle = NativeCore.newHandle(input);
        input.tag = "custom-image-" + handle;
        return NativeCore.make(CustomImageSource.class, context, new Surface(texture), texture,
                new Handler(Looper.getMainLooper()), input.tag, handle);
    }
}
