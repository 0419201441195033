/*
 * Checks that PlatformDecoderFactory.createDecoder, given a pool factory and bitmap reuse enabled,
 * returns a DefaultConfigDecoder that decodes a real PNG into a bitmap sized by its own
 * getBitmapSize. NATIVE graphics mode makes Robolectric decode images natively, so the width,
 * height and allocation size are real.
 */
package imagepipeline.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.facebook.imagepipeline.image.EncodedImage
import com.facebook.imagepipeline.memory.PoolConfig
import com.facebook.imagepipeline.memory.PoolFactory
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlatformDecoderFactoryTest {
    @Test
    fun createdDecoderDecodesPngIntoBitmapOfTheGivenSize() {
        val png = File.createTempFile("small", ".png").apply { deleteOnExit() }
        // A 5 by 3 transparent PNG is written with Java's ImageIO.
        ImageIO.write(BufferedImage(5, 3, BufferedImage.TYPE_INT_ARGB), "png", png)
        val poolFactory = PoolFactory(PoolConfig.newBuilder().build())
        val decoder = PlatformDecoderFactory.createDecoder(
            poolFactory, false, false, PlatformDecoderOptions(bitmapReuseEnabled = true)
        )
        val size = (decoder as DefaultConfigDecoder).getBitmapSize(5, 3, BitmapFactory.Options())
        // 5 × 3 pixels at 4 bytes per ARGB_8888 pixel gives 60 bytes.
        assertEquals(5 * 3 * 4, size)

        // The encoded image is built from a lambda that opens the file.
        val image = EncodedImage { FileInputStream(png) }
        // use closes the returned bitmap reference once the checks are done.
        decoder.decodeFromEncodedImage(image, Bitmap.Config.ARGB_8888, null)!!.use {
            // The bitmap comes from the pool, sized by getBitmapSize.
            assertEquals(listOf(5, 3), listOf(it.get().width, it.get().height))
            assertEquals(size, it.get().allocationByteCount)
        }
    }
}
