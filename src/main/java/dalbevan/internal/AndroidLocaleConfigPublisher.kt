/*
 * Publishes remote locale tags to Android's LocaleManager as an override locale config on API 34
 * and later, merged with the app's own declared locales. Incoming tags are normalized and compared
 * with the last set that published successfully, so a repeated set does nothing. A failed publish
 * leaves that record unchanged, so the next call retries.
 */
package dalbevan.internal

import android.app.LocaleConfig
import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import androidx.annotation.RequiresApi

internal class AndroidLocaleConfigPublisher(
  private val appContext: Context,
  private val logger: SdkLogger,
) : LocaleConfigPublisher {
  /**
   * Stays null until a publish succeeds, which separates "never published" from "published an
   * empty set".
   */
  private var lastPublishedRemoteLocaleTags: Set<String>? = null

  override fun publishRemoteLocales(localeTags: Set<String>) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return
    }

    val normalizedRemoteTags = normalizeLocaleTags(localeTags)
    // An empty set before any publish writes nothing, but after a publish it goes through so the
    // remote locales are removed.
    if (normalizedRemoteTags.isEmpty() && lastPublishedRemoteLocaleTags == null) {
      return
    }

    if (lastPublishedRemoteLocaleTags == normalizedRemoteTags) {
      return
    }

    if (Api34.publish(appContext, normalizedRemoteTags, logger)) {
      lastPublishedRemoteLocaleTags = normalizedRemoteTags
    }
  }

  @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
  private object Api34 {
    fun publish(
      context: Context,
      remoteLocaleTags: Set<String>,
      logger: SdkLogger,
    ): Boolean {
      return try {
        val localeManager = context.getSystemService(LocaleManager::class.java) ?: return false
        val supportedLocaleTags = mutableSetOf<String>()
        // Ignoring the override keeps earlier remote tags from accumulating across publishes.
        val currentLocaleConfig = LocaleConfig.fromContextIgnoringOverride(context)

        supportedLocaleTags += localeTagsFrom(currentLocaleConfig)
        supportedLocaleTags += remoteLocaleTags

        // Null clears the override when neither source supplies a locale.
        if (supportedLocaleTags.isEmpty()) {
          localeManager.setOverrideLocaleConfig(null)
          return true
        }

        val localeList = LocaleList.forLanguageTags(supportedLocaleTags.joinToString(","))
        localeManager.setOverrideLocaleConfig(LocaleConfig(localeList))
        true
      } catch (error: Throwable) {
        logger.error(
          "Failed to publish dashboard locales to Android LocaleManager",
          error,
        )
        false
      }
    }

    private fun localeTagsFrom(localeConfig: LocaleConfig): Set<String> {
      val supportedLocales = localeConfig.supportedLocales ?: return emptySet()
      return buildSet {
        for (index in 0 until supportedLocales.size()) {
          val localeTag = LocaleTools.tagForLocale(supportedLocales[index])
          if (isSupportedLocaleTag(localeTag)) {
            add(localeTag)
          }
        }
      }
    }
  }
}
