package dalbevan.internal

import dalbevan.DalbeVanLogLevel

internal class SdkLogger(
    private val configuredLevel: DalbeVanLogLevel,
    private val sink: SdkLogSink = AndroidSdkLogSink
) {
    fun error(message: String, throwable: Throwable? = null) {
        if (isEnabled(DalbeVanLogLevel.Error)) {
            // Stack traces are only attached at verbose level.
            emit(
                level = DalbeVanLogLevel.Error,
                message = message,
                throwable = if (configuredLevel == DalbeVanLogLevel.Verbose) throwable else null
            )
        }
    }

    fun info(message: String) {
        if (isEnabled(DalbeVanLogLevel.Info)) {
            emit(level = DalbeVanLogLevel.Info, message = message)
        }
    }

    fun verbose(message: String, throwable: Throwable? = null) {
        if (isEnabled(DalbeVanLogLevel.Verbose)) {
            emit(level = DalbeVanLogLevel.Verbose, message = message, throwable = throwable)
        }
    }

    /**
     * Relies on DalbeVanLogLevel ordinal order: a message passes when its ordinal is at most the
     * configured one. Off is excluded explicitly.
     */
    private fun isEnabled(level: DalbeVanLogLevel): Boolean =
        configuredLevel != DalbeVanLogLevel.Off && level.ordinal <= configuredLevel.ordinal

    private fun emit(level: DalbeVanLogLevel, message: String, throwable: Throwable? = null) {
        // A caller-supplied prefix is stripped so it is not doubled when re-added to every chunk.
        // For example, 8000 characters become chunks of 3500, 3500 and 1000.
        val content = message.removePrefix(LogPrefix).removePrefix(" ")
        // Long messages are split into prefixed chunks; the throwable goes with the last one.
        val chunks = if (content.isEmpty()) listOf("") else content.chunked(MaxMessageContentLength)

        chunks.forEachIndexed { index, chunk ->
            val prefixedMessage = if (chunk.isEmpty()) {
                // Empty content still emits one line: the bare prefix with no trailing space.
                LogPrefix
            } else {
                "$LogPrefix $chunk"
            }
            val chunkThrowable = if (index == chunks.lastIndex) throwable else null
            // Sink failures are swallowed so a failing sink cannot propagate out of logging calls.
            runCatching {
                sink.log(level = level, message = prefixedMessage, throwable = chunkThrowable)
            }
        }
    }

    private companion object {
        const val LogPrefix = "DalbeVan:"
        const val MaxMessageContentLength = 3500
    }
}
