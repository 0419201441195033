// Stand-in for the IVS native core (see NativeCore): device discovery's native object and the custom audio and image input sources it creates.
package standin.ivs;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.amazonaws.ivs.broadcast.CustomAudioSource;
import com.amazonaws.ivs.broadcast.CustomImageSource;
import com.amazonaws.ivs.broadcast.Device;
import com.amazonaws.ivs.broadcast.DeviceDiscovery;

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

    /** The devices of the host: this stand-in's host has no cameras or microphones. */
    @Implementation
    protected static Device[] listLocalDevicesImpl(Context context, boolean setHandset, boolean recordAudioPermissionGranted) {
        return new Device[0];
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
        long handle = NativeCore.newHandle(texture);
        return NativeCore.make(CustomImageSource.class, context, new Surface(texture), texture,
                new Handler(Looper.getMainLooper()), "custom-image-" + handle, handle);
    }
}
