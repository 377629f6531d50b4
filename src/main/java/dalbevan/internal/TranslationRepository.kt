/*
 * Stores per-locale translation content in a concurrent map keyed by normalized tags, and resolves
 * keys by walking an ordered list of locale tags. orderedLocaleTags joins the requested locale's
 * fallback chain with the main language's chain. It drops duplicates and keeps the order in which
 * tags first appear. resolve and resolvePlural both stop at the first tag that yields usable
 * content. put, hasLocale and remove normalize tags the same way, so they address the same entries
 * that lookups read.
 */
package dalbevan.internal

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import dalbevan.DalbeVanVariant

/**
 * In-memory, thread-safe translation store with locale fallback resolution.
 *
 * Lookup order for a string resource access:
 *   1. The current locale's own full chain,
 *   2. Then the manifest `mainLanguage`'s chain.
 */
internal class TranslationRepository {

    // Keyed by normalized locale tag.
    private val localeTranslations = ConcurrentHashMap<String, LocaleContent>()

    /**
     * A later put for the same normalized tag replaces the earlier content wholesale.
     */
    fun put(localeTag: String, content: LocaleContent) {
        localeTranslations[LocaleTools.normalizeTag(localeTag)] = content
    }

    /**
     * @param mainLanguageTag the manifest's `mainLanguage` tag. Its chain
     *   participates in lookup after the locale's own chain.
     */
    fun lookup(
        locale: Locale,
        key: String,
        mainLanguageTag: String? = null,
        variant: DalbeVanVariant = DalbeVanVariant.Main,
    ): String? = resolve(locale, key, mainLanguageTag, variant)?.value

    /**
     * Only plain content counts here: if the variant's content is plural or unavailable in a tag,
     * or is missing, that tag is skipped and the walk moves on.
     */
    fun resolve(
        locale: Locale,
        key: String,
        mainLanguageTag: String? = null,
        variant: DalbeVanVariant = DalbeVanVariant.Main,
    ): ResolvedTranslation? =
        orderedLocaleTags(locale, mainLanguageTag).firstNotNullOfOrNull { tag ->
            localeTranslations[tag]
                ?.translations
                ?.get(key)
                ?.select(variant)
                .let { it as? PlainTranslationContent }
                ?.value
                ?.let {
                    // The returned locale is the tag that supplied the value, which may differ
                    // from the requested locale.
                    ResolvedTranslation(
                        value = it,
                        locale = Locale.forLanguageTag(tag),
                    )
                }
        }

    fun resolvePlural(
        locale: Locale,
        resourceKey: String,
        mainLanguageTag: String? = null,
        variant: DalbeVanVariant = DalbeVanVariant.Main,
        quantitySelector: (Locale, Long) -> PluralCategory,
    ): ResolvedTranslation? {
        // A missing locale, a missing key, or no content for the variant all make the loop
        // continue with the next tag.
        for (tag in orderedLocaleTags(locale, mainLanguageTag)) {
            val content = localeTranslations[tag] ?: continue
            val supplyingLocale = Locale.forLanguageTag(tag)
            when (val selected = content.translations[resourceKey]?.select(variant) ?: continue) {
                UnavailableTranslationContent -> continue
                is PlainTranslationContent -> return ResolvedTranslation(
                    value = selected.value,
                    locale = supplyingLocale,
                )
                is PluralTranslationContent -> {
                    // The selector gets the supplying locale, so it can apply the rules of the
                    // language that actually provides the forms.
                    val category = quantitySelector(supplyingLocale, selected.offset)
                    // If neither the chosen category nor Other exists, this tag is skipped rather
                    // than ending the search.
                    val value = selected.forms[category]
                        ?: selected.forms[PluralCategory.Other]
                        ?: continue
                    return ResolvedTranslation(
                        value = value,
                        locale = supplyingLocale,
                    )
                }
            }
        }
        // Reached only when no tag in the combined chain supplies a usable value.
        return null
    }

    fun hasLocale(localeTag: String): Boolean =
        localeTranslations.containsKey(LocaleTools.normalizeTag(localeTag))

    /** Removes a locale's cached content. */
    fun remove(localeTag: String): Boolean =
        localeTranslations.remove(LocaleTools.normalizeTag(localeTag)) != null

    internal fun orderedLocaleTags(
        locale: Locale,
        mainLanguageTag: String?,
    ): List<String> =
        buildSet {
            addAll(LocaleTools.fallbackChain(locale))
            mainLanguageTag?.let { addAll(LocaleTools.fallbackChain(Locale.forLanguageTag(it))) }
        }.toList()
}
