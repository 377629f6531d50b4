/*
 * Writes SDK log messages to Android's Log under one tag, with the priority chosen by level.
 */
package dalbevan.internal

import android.util.Log
import dalbevan.DalbeVanLogLevel

internal object AndroidSdkLogSink : SdkLogSink {
  private const val LogTag = "DalbeVan"

  override fun log(level: DalbeVanLogLevel, message: String, throwable: Throwable?) {
    when (level) {
      // At Off, the message is dropped.
      DalbeVanLogLevel.Off -> Unit
      DalbeVanLogLevel.Error -> {
        if (throwable == null) {
          Log.e(LogTag, message)
        } else {
          Log.e(LogTag, message, throwable)
        }
      }
      // Info logs only the message, and any passed throwable is not written.
      DalbeVanLogLevel.Info -> {
        Log.i(LogTag, message)
      }
      DalbeVanLogLevel.Verbose -> {
        if (throwable == null) {
          Log.v(LogTag, message)
        } else {
          Log.v(LogTag, message, throwable)
        }
      }
    }
  }
}
