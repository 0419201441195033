// Stand-in for the IVS native core (see NativeCore): an audio input takes PCM buffers, counts them, and reports their levels to the stats callback and to the stages that publish it.
package standin.ivs;

import com.amazonaws.ivs.broadcast.AudioDevice;
import com.amazonaws.ivs.broadcast.AudioSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioSource.class)
public class ShadowAudioSource {
    @RealObject
    private AudioSource realSource;

    /** The native state of one audio input; a local input has the tag of its device. */
    static final class AudioInput {
        String tag;
        int channels = 2;
        AudioDevice.Format format = AudioDevice.Format.INT16;
        boolean statsWanted;
        long buffers;
        long bytes;
        float lastRms;
    }

    @Implementation
    protected void setConfiguration(long handle, int channels, int sampleRate, int format) {
        AudioInput input = NativeCore.get(handle, AudioInput.class);
        if (input != null) {
            input.channels = channels;
            input.format = AudioDevice.Format.values()[format];
        }
    }

    @Implementation
    protected void setStatsCallbackHint(long handle, boolean haveCallback) {
        AudioInput input = NativeCore.get(handle, AudioInput.class);
        if (input != null) {
            input.statsWanted = haveCallback;
        }
    }

    /**
     * Takes size bytes of little-endian samples; the levels are fractions of full scale.
     * @return the number of samples per channel taken, or -1 when the input is gone.
     */
    @Implementation
    protected int appendBuffer(long handle, ByteBuffer data, long size, long timestampUs) {
        AudioInput input = NativeCore.get(handle, AudioInput.class);
        if (input == null) {
            return -1;
        }
        ByteBuffer samples = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        samples.position(0).limit((int) size);
        boolean int16 = input.format == AudioDevice.Format.INT16;
        int count = (int) size / (int16 ? 2 : 4);
        double sumSquares = 0;
        float peak = 0;
        for (int i = 0; i < count; i++) {
            float v = int16 ? samples.getShort() / 32768f : samples.getFloat();
            sumSquares += v * v;
            peak = Math.max(peak, Math.abs(v));
        }
        float rms = count == 0 ? 0 : (float) Math.sqrt(sumSquares / count);
        synchronized (NativeCore.class) {
            input.buffers++;
            input.bytes += size;
            input.lastRms = rms;
        }
        if (input.statsWanted) {
            NativeCore.invoke(realSource, "onStats", rms, peak);
        }
        StageNative.audioSent(input, rms, peak);
        return count / input.channels;
    }
}
