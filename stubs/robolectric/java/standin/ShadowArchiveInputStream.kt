package standin

import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for an Android app's working directory, "/": the DFU library names each ZIP entry by its
 * canonical path less the leading "/", which on the JVM would still hold the build's directory.
 */
@Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
class ShadowArchiveInputStream {
    /**
     * Unlike the library, which throws for a name outside intendedDir, this returns a path
     * starting with "..".
     */
    @Implementation
    protected fun validateFilename(filename: String, intendedDir: String): String =
        File(filename).canonicalFile.relativeTo(File(intendedDir).canonicalFile).path
}
