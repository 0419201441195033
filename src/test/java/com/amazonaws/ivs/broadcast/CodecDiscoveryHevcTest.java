/*
 * Registers one HEVC encoder in Robolectric's codec list, clears the per-process cache of codec
 * infos so that discovery reads that list, then gathers codecs for default video settings. Results
 * come back through a callback that takes a list, and that callback only runs once the main looper
 * is idled, so the assertions follow the idle. The test expects H264 first and H265 second, with
 * an H265 configuration and no error.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/** I12 codec discovery on a device with an HEVC encoder (HEVC Main, level 4.1, takes 720x1280 at 30 fps). */
@RunWith(RobolectricTestRunner.class)
public class CodecDiscoveryHevcTest {
    @Test
    public void withAnHevcEncoderBothCodecsAreOffered() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
        level.level = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41;
        // A 1920x1920 format covers a 720x1280 frame whichever way round it is taken, and the
        // surface colour format is the only colour format offered.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.hevc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1920))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        // The encoder list is cached per process; read this device's list afresh.
        ReflectionHelpers.setStaticField(CodecDiscovery.class, "cachedMediaCodecInfos", null);
        CodecDiscovery discovery = new CodecDiscovery(RuntimeEnvironment.getApplication());
        List<CodecDiscovery.Result> results = new ArrayList<>();

        // results::addAll collects every result the callback hands over, in the order given.
        discovery.gatherAvailableCodecs("host", new BroadcastConfiguration.Video(), results::addAll);
        // Runs the posted result callback; results stay empty before this.
        shadowOf(Looper.getMainLooper()).idle();

        // Two results, ordered H264 then H265, even though only an HEVC encoder was registered.
        assertEquals(2, results.size());
        assertEquals("H264", results.get(0).videoCodecName);
        CodecDiscovery.Result h265 = results.get(1);
        assertEquals("H265", h265.videoCodecName);
        assertEquals("H265", h265.configuration.getCodec().name);
        assertNull(h265.exception);
        // Frees the discovery once the results are checked.
        discovery.release();
    }
}
