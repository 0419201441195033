/*
 * A pooled platform decoder whose only override works out the byte size of a bitmap from its
 * width, its height and the decode options.
 */
package imagepipeline.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.util.Pools
import com.facebook.imagepipeline.memory.BitmapPool
import com.facebook.imageutils.BitmapUtil
import java.nio.ByteBuffer

/** Decoder that uses [BitmapFactory.Options.outConfig] (ARGB_8888 when unset) to determine bitmap size.  */
class DefaultConfigDecoder(
    bitmapPool: BitmapPool,
    decodeBuffers: Pools.Pool<ByteBuffer?>,
    private val platformDecoderOptions: PlatformDecoderOptions
) : PooledPlatformDecoder(bitmapPool, decodeBuffers, platformDecoderOptions) {
    /**
     * A null outConfig is counted as ARGB_8888 at 4 bytes per pixel, so 100 by 50 gives 20000
     * bytes.
     */
    override fun getBitmapSize(width: Int, height: Int, options: BitmapFactory.Options): Int {
        return BitmapUtil.getSizeInByteForBitmap(
            width, height, options.outConfig ?: Bitmap.Config.ARGB_8888,
        )
    }
}
