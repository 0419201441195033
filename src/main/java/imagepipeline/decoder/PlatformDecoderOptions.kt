/*
 * Holds two decoder flags, and both are false by default.
 */
package imagepipeline.decoder

class PlatformDecoderOptions(
    val bitmapReuseEnabled: Boolean = false,
    val decodeBufferPooled: Boolean = false
)
