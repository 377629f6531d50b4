/*
 * Destination that SdkLogger hands each prefixed log chunk to.
 */
package dalbevan.internal

import dalbevan.DalbeVanLogLevel

internal fun interface SdkLogSink {
    fun log(level: DalbeVanLogLevel, message: String, throwable: Throwable?)
}
