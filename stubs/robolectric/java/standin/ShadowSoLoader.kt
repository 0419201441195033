package standin

import android.content.Context
import com.facebook.soloader.SoLoader
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for an installed app's native-library folder (ApplicationInfo.nativeLibraryDir), which
 * Android sets at install and Robolectric leaves null: it gives SoLoader an empty folder, then runs
 * the real SoLoader.init.
 */
@Implements(value = SoLoader::class, isInAndroidSdk = false)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        protected fun init(context: Context, nativeExopackage: Boolean) {
            val info = context.applicationInfo
            if (info.nativeLibraryDir == null) {
                info.nativeLibraryDir = File(context.filesDir.parentFile, "lib").apply { mkdirs() }.path
            }
            Shadow.directlyOn<Any, SoLoader>(
                SoLoader::class.java, "init",
                ClassParameter.from(Context::class.java, context),
                ClassParameter.from(Boolean::class.javaPrimitiveType, nativeExopackage),
            )
        }
    }
}
