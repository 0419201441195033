/*
 * Error results of failed device jobs. Each of the three variants carries an enum reason: command,
 * connection or firmware. DeviceEntity.execute passes one to its completion when a job fails.
 */
package app.ble.result

/**
 * The error outcome of a device job.
 */
sealed class Result {
    data class CommandError(val reason: CommandErrorReason) : Result()
    data class ConnectionError(val reason: ConnectionErrorReason) : Result()
    data class FirmwareError(val reason: FirmwareErrorReason) : Result()
}

enum class CommandErrorReason {
    deviceNotReadyToReceiveCommands,
    invalidLength, invalidParameter, invalidState, notFound, corruptData, commandNotSupported, hardwareIssue
}

enum class ConnectionErrorReason {
    bleConnectionError, scanningConditionsDisabled, bleScanTimeout, bleConnectionManuallyCanceled, bleDataSourceError
}

enum class FirmwareErrorReason {
    fduError
}
