package imagepipeline.decoder

import androidx.core.util.Pools
import com.facebook.common.memory.DecodeBufferHelper
import com.facebook.imagepipeline.memory.BitmapPool
import com.facebook.imagepipeline.memory.DummyBitmapPool
import com.facebook.imagepipeline.platform.DefaultDecoder
import java.nio.ByteBuffer
import com.facebook.imagepipeline.platform.PlatformDecoderOptions as PoolOptions

/**
 * Fresco's [DefaultDecoder] run by the project's options: bitmaps come from and go back to [bitmapPool] only
 * with bitmapReuseEnabled (otherwise a [DummyBitmapPool] that is neither asked nor given back, the only pool
 * Fresco applies its avoid flags to); decode buffers come from [decodeBuffers] only with decodeBufferPooled,
 * otherwise from the no-op [DecodeBufferHelper].
 */
abstract class PooledPlatformDecoder(
    bitmapPool: BitmapPool,
    decodeBuffers: Pools.Pool<ByteBuffer?>,
    platformDecoderOptions: PlatformDecoderOptions,
) : DefaultDecoder(
    if (platformDecoderOptions.bitmapReuseEnabled) bitmapPool else DummyBitmapPool(),
    if (platformDecoderOptions.decodeBufferPooled) decodeBuffers else DecodeBufferHelper.INSTANCE,
    PoolOptions(
        avoidPoolGet = !platformDecoderOptions.bitmapReuseEnabled,
        avoidPoolRelease = !platformDecoderOptions.bitmapReuseEnabled,
    ),
)
