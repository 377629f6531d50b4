/*
 * A one-method callback receives remote locale tags. normalizeLocaleTags canonicalizes each tag
 * and drops blank tags, tags with no language and "und". It returns a sorted set, so tags that
 * normalize to the same value collapse into one.
 */
package dalbevan.internal

import java.util.Locale

internal fun interface LocaleConfigPublisher {
    fun publishRemoteLocales(localeTags: Set<String>)
}

internal fun normalizeLocaleTags(localeTags: Set<String>): Set<String> =
    localeTags
        .map(LocaleTools::normalizeTag)
        .filter(::isSupportedLocaleTag)
        .toSortedSet()

internal fun isSupportedLocaleTag(localeTag: String): Boolean {
    if (localeTag.isBlank()) return false
    val locale = Locale.forLanguageTag(localeTag)
    // "und" is the tag for an undetermined language.
    return locale.language.isNotBlank() && locale.language != "und"
}
