// Stand-in for the IVS native core (see NativeCore): codec discovery offers H264 and, on the HEVC encoder Java found, H265.
package standin.ivs;

import android.content.Context;

import com.amazonaws.ivs.broadcast.BroadcastConfiguration;
import com.amazonaws.ivs.broadcast.CodecDiscovery;
import com.amazonaws.ivs.broadcast.VideoCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(CodecDiscovery.class)
public class ShadowCodecDiscovery {
    @RealObject
    private CodecDiscovery realDiscovery;

    @Implementation
    protected long instantiate(Context context) {
        return NativeCore.newHandle(context);
    }

    @Implementation
    protected void releaseImpl(long handle) {
        NativeCore.free(handle);
    }

    /**
     * Answers the request with the given H264 settings and a copy of them for H265 on the named
     * encoder; the host is not asked.
     */
    @Implementation
    protected void gatherCodecs(long handle, String host, BroadcastConfiguration config, String h265EncoderName, String requestID) {
        BroadcastConfiguration.Video h265 = new BroadcastConfiguration.Video(config.video);
        h265.setCodec(new VideoCodec("H265"));
        CodecDiscovery.Result[] results = {
                NativeCore.make(CodecDiscovery.Result.class, config.video),
                NativeCore.make(CodecDiscovery.Result.class, h265)};
        NativeCore.invoke(realDiscovery, "onAvailableCodecs", requestID, results);
    }
}
