/*
 * Resolves Android string and plural resources through DalbeVan translations, with bundled
 * resources as the fallback. Each public method first builds a fallback from resources for
 * DalbeVan's selected locale, then from the original resources. It then uses the resource entry
 * name as the lookup key and asks DalbeVan for a translation. A missing key or translation returns
 * the fallback. Translated text is formatted in the translation's own locale, and a format
 * mismatch also returns the fallback.
 */
package dalbevan.internal

import android.content.Context
import android.content.res.Resources
import androidx.annotation.StringRes
import dalbevan.DalbeVan
import java.util.IllegalFormatException
import java.util.Locale

internal object OtaStringResolver {
  fun resolveText(
    context: Context,
    fallbackResources: Resources,
    @StringRes resId: Int,
  ): CharSequence? {
    val selectedFallbackResources = fallbackResourcesForSelectedLocale(context, fallbackResources)
    // Tries the locale-matched resources first, then the original ones, and returns null only when
    // both lookups throw.
    val fallbackText =
      runCatching { selectedFallbackResources.getText(resId) }.getOrNull()
        ?: runCatching { fallbackResources.getText(resId) }.getOrNull() ?: return null
    // Ids whose type is not "string", or whose name cannot be read, skip the translation lookup
    // and keep the bundled text.
    val key = resourceKeyForString(fallbackResources, resId) ?: return fallbackText
    // A translation comes back as a plain String, so any styling spans that getText carried in the
    // fallback are not present in translated output.
    return DalbeVan.resolveTranslation(context, key)?.value?.renderWithoutFormatArgs()
      ?: fallbackText
  }

  fun resolveString(
    context: Context,
    fallbackResources: Resources,
    @StringRes resId: Int,
    formatArgs: Array<out Any?>,
  ): String {
    val selectedFallbackResources = fallbackResourcesForSelectedLocale(context, fallbackResources)
    // The fallback is computed up front even when a translation exists, because it is also the
    // result when formatting the translation fails.
    val fallback = fallbackString(selectedFallbackResources, fallbackResources, resId, formatArgs)
    val key = resourceKeyForString(fallbackResources, resId) ?: return fallback
    val translation = DalbeVan.resolveTranslation(context, key) ?: return fallback
    // Without arguments the translation never passes through format, so only doubled percent signs
    // are collapsed and a lone % stays as written.
    if (formatArgs.isEmpty()) {
      return translation.value.renderWithoutFormatArgs()
    }
    return formatWithFallback(translation.locale, translation.value, formatArgs) { fallback }
  }

  fun resolveQuantityString(
    context: Context,
    fallbackResources: Resources,
    resId: Int,
    quantity: Int,
    formatArgs: Array<out Any?>,
  ): String {
    val selectedFallbackResources = fallbackResourcesForSelectedLocale(context, fallbackResources)
    val fallback =
      fallbackQuantityString(
        selectedFallbackResources,
        fallbackResources,
        resId,
        quantity,
        formatArgs,
      )
    // The key is found only for ids of type "plurals"; a string id passed here returns the
    // fallback.
    val key = resourceKey(fallbackResources, resId, "plurals") ?: return fallback
    val translation =
      DalbeVan.resolvePluralTranslation(context, fallbackResources, key, quantity) ?: return fallback
    if (formatArgs.isEmpty()) {
      return translation.value.renderWithoutFormatArgs()
    }
    return formatWithFallback(translation.locale, translation.value, formatArgs) { fallback }
  }

  /**
   * Formats in the given locale so digits follow it; for example "%d items" with a String argument
   * throws IllegalFormatConversionException, a subclass of IllegalFormatException, and the
   * fallback's result is returned instead.
   */
  internal fun formatWithFallback(
    locale: Locale,
    translated: String,
    formatArgs: Array<out Any?>,
    fallback: () -> String,
  ): String {
    return try {
      translated.format(locale, *formatArgs)
    } catch (_: IllegalFormatException) {
      fallback()
    }
  }

  /**
   * Four lookups run in order: selected resources with arguments, selected resources without them,
   * original resources with them, and original resources without them; only an exception from the
   * last one reaches the caller.
   */
  private fun fallbackString(
    resources: Resources,
    fallbackResources: Resources,
    resId: Int,
    formatArgs: Array<out Any?>,
  ): String =
    runCatching { resources.getString(resId, *formatArgs) }
      .recoverCatching { resources.getString(resId) }
      .recoverCatching { fallbackResources.getString(resId, *formatArgs) }
      .getOrElse { fallbackResources.getString(resId) }

  /**
   * Uses the same four-step order as fallbackString, applied to the quantity string for the given
   * quantity.
   */
  private fun fallbackQuantityString(
    resources: Resources,
    fallbackResources: Resources,
    resId: Int,
    quantity: Int,
    formatArgs: Array<out Any?>,
  ): String =
    runCatching { resources.getQuantityString(resId, quantity, *formatArgs) }
      .recoverCatching { resources.getQuantityString(resId, quantity) }
      .recoverCatching { fallbackResources.getQuantityString(resId, quantity, *formatArgs) }
      .getOrElse { fallbackResources.getQuantityString(resId, quantity) }

  /**
   * Locales are compared by tag; when DalbeVan's selected locale matches the context's current
   * one, the given resources are reused, otherwise LocaleTools supplies resources for the selected
   * locale.
   */
  private fun fallbackResourcesForSelectedLocale(
    context: Context,
    fallbackResources: Resources,
  ): Resources {
    val selectedLocale = DalbeVan.lookupLocale(context)
    val currentLocale = LocaleTools.currentLocale(context)
    return if (
      LocaleTools.tagForLocale(selectedLocale) == LocaleTools.tagForLocale(currentLocale)
    ) {
      fallbackResources
    } else {
      LocaleTools.resourcesForLocale(fallbackResources, selectedLocale)
    }
  }

  private fun resourceKeyForString(resources: Resources, @StringRes resId: Int): String? =
    resourceKey(resources, resId, "string")

  private fun resourceKey(
    resources: Resources,
    resId: Int,
    expectedType: String,
  ): String? {
    // Any failure reading the type or entry name, such as an unknown id, yields null instead of
    // throwing.
    val type = runCatching { resources.getResourceTypeName(resId) }.getOrNull() ?: return null
    if (type != expectedType) return null
    return runCatching { resources.getResourceEntryName(resId) }.getOrNull()
  }

  // Unescapes literal percent signs when no format arguments are applied.
  internal fun String.renderWithoutFormatArgs(): String = replace("%%", "%")
}
