// Stand-in for the IVS native core (see NativeCore): a camera's image input makes the surface the camera draws into.
package standin.ivs;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.amazonaws.ivs.broadcast.CameraSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraSource.class)
public class ShadowCameraSource extends ShadowSurfaceSource {
    /** Hands the camera source a new input surface of the capture size. */
    @Implementation
    protected void createInputSurface(long ptr, int width, int height) {
        ImageInput input = NativeCore.get(ptr, ImageInput.class);
        if (input == null) {
            return;
        }
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(width, height);
        input.width = width;
        input.height = height;
        NativeCore.invoke(realSource, "setInputSurface", new Surface(texture), texture);
    }

    @Implementation
    protected void destroyInputSurface(long ptr) {
        if (NativeCore.get(ptr, ImageInput.class) != null) {
            NativeCore.invoke(realSource, "setInputSurface", null, null);
        }
    }
}
