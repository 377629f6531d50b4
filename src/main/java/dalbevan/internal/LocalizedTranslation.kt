/*
 * Picks translation content by the variant's slug, falling back to the main content when the slug
 * is null or has no match.
 */
package dalbevan.internal

import dalbevan.DalbeVanVariant

internal data class LocalizedTranslation(
    val main: TranslationContent?,
    val variations: Map<String, TranslationContent>,
) {
    fun select(variant: DalbeVanVariant): TranslationContent? {
        val slug = variant.slug ?: return main
        return variations[slug] ?: main
    }
}
