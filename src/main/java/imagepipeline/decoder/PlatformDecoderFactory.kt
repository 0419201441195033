/*
 * Builds the platform decoder by taking the bitmap pool from the PoolFactory, choosing or creating
 * a pool of decode ByteBuffers, and returning a DefaultConfigDecoder built from them.
 */
package imagepipeline.decoder

import androidx.core.util.Pools
import com.facebook.common.memory.DecodeBufferHelper
import com.facebook.imagepipeline.memory.PoolFactory
import com.facebook.imagepipeline.platform.PlatformDecoder
import java.nio.ByteBuffer

object PlatformDecoderFactory {
    @JvmStatic
    fun createDecoder(
        poolFactory: PoolFactory,
        gingerbreadDecoderEnabled: Boolean,
        bitmapPrepareToDraftEnabled: Boolean,
        platformDecoderOptions: PlatformDecoderOptions,
    ): PlatformDecoder {
        val bitmapPool = poolFactory.bitmapPool
        val decodeBufferPool = createDecodeBufferPool(poolFactory, gingerbreadDecoderEnabled)
        return DefaultConfigDecoder(bitmapPool, decodeBufferPool, platformDecoderOptions)
    }

    @JvmStatic
    fun createDecodeBufferPool(
        poolFactory: PoolFactory,
        gingerbreadDecoderEnabled: Boolean,
    ): Pools.Pool<ByteBuffer?> {
        // When the flag is set, the shared DecodeBufferHelper instance is returned instead of a
        // new pool.
        if (gingerbreadDecoderEnabled) {
            return DecodeBufferHelper.INSTANCE
        } else {
            // Otherwise there is one pooled buffer for each thread that
            // flexByteArrayPoolMaxNumThreads allows.
            val decodeBufferPoolSize = poolFactory.flexByteArrayPoolMaxNumThreads
            val decodeBufferPool: Pools.Pool<ByteBuffer?> = Pools.SynchronizedPool(decodeBufferPoolSize)
            // This fills the pool up front with buffers of the recommended size: a size of 4
            // allocates four buffers, and a size of 0 leaves the pool empty.
            for (i in 0..<decodeBufferPoolSize) {
                decodeBufferPool.release(ByteBuffer.allocate(DecodeBufferHelper.getRecommendedDecodeBufferSize()))
            }
            return decodeBufferPool
        }
    }
}
