/*
 * With an empty codec list and settings that ask for H265, discovery still returns two results.
 * H264 comes back with a locked configuration of the caller's size, and H265 comes back with no
 * configuration and an ERROR_NOT_AVAILABLE exception. Because the caller's settings stay unlocked
 * while the H264 configuration is locked, the configuration is a separate object from those
 * settings.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** I12 codec discovery on a device without an HEVC encoder. */
@RunWith(RobolectricTestRunner.class)
public class CodecDiscoveryTest {
    @Test
    public void withoutHevcEncoderH264IsOfferedAndH265ReportedNotAvailable() {
        // The encoder list is cached per process; read this device's (empty) list afresh.
        ReflectionHelpers.setStaticField(CodecDiscovery.class, "cachedMediaCodecInfos", null);
        CodecDiscovery discovery = new CodecDiscovery(RuntimeEnvironment.getApplication());
        BroadcastConfiguration.Video settings = new BroadcastConfiguration.Video();
        // Asks for H265, which this device has no encoder for.
        settings.setCodec(new VideoCodec("H265"));
        List<CodecDiscovery.Result> results = new ArrayList<>();

        // As in the HEVC case, results arrive only after the main looper is idled on the next
        // line.
        discovery.gatherAvailableCodecs("host", settings, results::addAll);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, results.size());
        CodecDiscovery.Result h264 = results.get(0);
        assertEquals("H264", h264.videoCodecName);
        assertEquals("H264", h264.configuration.getCodec().name);
        // The H264 configuration keeps the caller's width exactly (zero tolerance).
        assertEquals(settings.getSize().x, h264.configuration.getSize().x, 0f);
        assertTrue(h264.configuration.isLocked);
        assertNull(h264.exception);
        assertFalse("the caller's settings stay unlocked", settings.isLocked);
        CodecDiscovery.Result h265 = results.get(1);
        assertEquals("H265", h265.videoCodecName);
        assertNull(h265.configuration);
        // The unavailable codec is reported as a result with an error rather than left out.
        assertEquals(ErrorType.ERROR_NOT_AVAILABLE, h265.exception.getError());
    }
}
