package report

/** One process of the app: its name, pid, importance and whether it is the app's default process. */
class ProcessInfo private constructor(
    val processName: String,
    val pid: Int,
    val importance: Int,
    val isDefaultProcess: Boolean,
) {
    /** Collects the fields of a [ProcessInfo]; unset fields stay empty, 0 or false. */
    class Builder {
        private var processName = ""
        private var pid = 0
        private var importance = 0
        private var defaultProcess = false

        fun setProcessName(processName: String) = apply { this.processName = processName }

        fun setPid(pid: Int) = apply { this.pid = pid }

        fun setImportance(importance: Int) = apply { this.importance = importance }

        fun setDefaultProcess(defaultProcess: Boolean) = apply { this.defaultProcess = defaultProcess }

        /**
         * Each build makes a new ProcessInfo from the current fields, so one builder can be
         * reused.
         */
        fun build() = ProcessInfo(processName, pid, importance, defaultProcess)
    }

    companion object {
        /**
         * Each call returns a new builder; builders are not shared.
         */
        @JvmStatic
        fun builder() = Builder()
    }
}
