/*
 * Tests ProcessInfoHelper and RolloutsStateListener from the crash reporting package. The process
 * test fills the shadowed ActivityManager's process list and fixes the pid and process name
 * through ShadowProcess. It then checks which processes count as the app's, and how the current
 * process is picked from the list or built when it is not listed. The rollout test feeds
 * RolloutsState values to the listener and reads the entries UserMetadata then holds.
 */
package crash.reporting

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import metadata.RolloutAssignmentEntry
import metadata.UserMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import rollouts.RolloutsState

@RunWith(RobolectricTestRunner::class)
class CrashReportingTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Every record is marked foreground, so the importance can show whether the current process
     * came from this list.
     */
    private fun process(name: String, pid: Int, uid: Int) =
        RunningAppProcessInfo(name, pid, null).also {
            it.uid = uid
            it.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }

    private fun listProcesses(vararg processes: RunningAppProcessInfo) {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setProcesses(processes.toList())
    }

    @Test
    fun currentProcessIsFoundAmongTheAppsProcessesOrBuiltFromNameAndPid() {
        // A process belongs to the app when its uid matches the app's uid, which is why other.app
        // is given uid + 1.
        val uid = context.applicationInfo.uid
        ShadowProcess.setPid(4321)
        listProcesses(
            process(context.applicationInfo.processName, 4321, uid),
            process("other.app", 99, uid + 1),
            process("${context.packageName}:remote", 77, uid),
        )
        // other.app is excluded, and the two processes with the app's uid are kept in their listed
        // order.
        assertEquals(listOf(4321, 77), ProcessInfoHelper.getAppProcesses(context).map { it.pid })
        // The current process is the listed entry whose pid matches 4321, so its foreground
        // importance carries over.
        val current = ProcessInfoHelper.getCurrentProcess(context)
        assertEquals(context.applicationInfo.processName, current.processName)
        assertEquals(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, current.importance)
        // It is the default process because its name equals applicationInfo.processName.
        assertTrue(current.isDefaultProcess)

        // No listed process has pid 4321 now, so the current one is built from ShadowProcess's
        // name and the earlier pid, with importance 0, and app:worker is not the default name.
        ShadowProcess.setProcessName("app:worker")
        listProcesses(process("other.app", 99, uid + 1))
        val built = ProcessInfoHelper.getCurrentProcess(context)
        assertEquals(listOf("app:worker", 4321, 0), listOf(built.processName, built.pid, built.importance))
        assertFalse(built.isDefaultProcess)
    }

    @Test
    fun rolloutAssignmentsReachUserMetadataFieldByField() {
        val metadata = UserMetadata()
        val listener = RolloutsStateListener(metadata)
        // The five fields of each Assignment must reach RolloutAssignmentEntry in the same order.
        listener.onRolloutsStateChanged(
            RolloutsState(listOf(RolloutsState.Assignment("r1", "v2", "color", "blue", 7L))),
        )
        assertEquals(listOf(RolloutAssignmentEntry("r1", "v2", "color", "blue", 7L)), metadata.rolloutsState)

        // An empty state must replace the earlier entries rather than be added to them.
        listener.onRolloutsStateChanged(RolloutsState(emptyList()))
        assertEquals(emptyList<RolloutAssignmentEntry>(), metadata.rolloutsState)
    }
}
