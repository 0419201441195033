package crash.reporting

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import report.ProcessInfo

object ProcessInfoHelper {
    /**
     * Create a ProcessInfo instance with the provided parameters.
     *
     * This method creates a ProcessInfo object with the given process name, process ID, importance
     * level, and default process status.
     *
     * @param processName The name of the process.
     * @param pid The process ID.
     * @param importance The importance level of the process.
     * @param isDefault Whether the process is the default process.
     * @return A ProcessInfo object with the specified properties.
     */
    @JvmOverloads
    fun buildProcessInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefault: Boolean = false,
    ): ProcessInfo {
        return ProcessInfo.builder()
            .setProcessName(processName)
            .setPid(pid)
            .setImportance(importance)
            .setDefaultProcess(isDefault)
            .build()
    }

    /**
     * Get the current process name.
     *
     * This method returns the name of the process in which the application is currently running. It
     * handles different Android versions by using the appropriate method to retrieve the process
     * name.
     *
     * @return The current process name.
     */
    private fun getProcessName(): String {
        // Process.myProcessName() exists from API 33 on; older releases use
        // Application.getProcessName(), whose null result becomes an empty string.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Process.myProcessName()
        } else {
            Application.getProcessName() ?: ""
        }
    }

    /**
     * Get the list of application processes.
     *
     * This method retrieves a list of [ProcessInfo] objects representing the processes that belong to
     * the application. It uses the [ActivityManager] to query the running processes and filters them
     * based on the application's UID. For each process, a [ProcessInfo] object is created with details
     * like process name, PID, importance, and default process status.
     *
     * @param context The application context.
     * @return A list of [ProcessInfo] objects representing the application processes.
     */
    fun getAppProcesses(context: Context): List<ProcessInfo> {
        val appUid = context.applicationInfo.uid
        // This is the application's default process name; a running process with the same name is
        // flagged as the default process below.
        val defaultProcessName = context.applicationInfo.processName

        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // A missing ActivityManager or a null process list gives an empty result; null entries and
        // processes of other UIDs are dropped.
        return activityManager?.runningAppProcesses.orEmpty()
            .filterNotNull()
            .filter { it.uid == appUid }
            .map {
                ProcessInfo.builder()
                    .setProcessName(it.processName)
                    .setPid(it.pid)
                    .setImportance(
                        it.importance,
                    )
                    .setDefaultProcess(
                        it.processName == defaultProcessName,
                    )
                    .build()
            }
    }

    /**
     * Get the current process information.
     *
     * This method looks up the current process among the application processes by its PID. If it is
     * not found, a new [ProcessInfo] is built from the current process name and PID.
     *
     * @param context The application context.
     * @return A [ProcessInfo] object representing the current process.
     */
    fun getCurrentProcess(context: Context): ProcessInfo {
        val pid = Process.myPid()
        // If the current pid is not among the listed processes, a record is built from the current
        // name and pid, with importance 0 and not default.
        return getAppProcesses(context).find {
            it.pid == pid
        } ?: buildProcessInfo(getProcessName(), pid)
    }
}
