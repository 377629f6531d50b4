/*
 * Holds one locale's translations by key, each with plain or plural main content. The secondary
 * constructor builds them from separate string and plural maps with empty second arguments, and
 * the strings and plurals properties split them back apart by main content type.
 */
package dalbevan.internal

internal data class LocaleContent(
    val translations: Map<String, LocalizedTranslation>,
) {
    constructor(
        strings: Map<String, String>,
        plurals: Map<String, Map<PluralCategory, String>>,
    ) : this(
        buildMap {
            strings.forEach { (key, value) ->
                put(key, LocalizedTranslation(PlainTranslationContent(value), emptyMap()))
            }
            // Plurals go in after strings, so a key present in both maps ends up holding its
            // plural forms.
            plurals.forEach { (key, forms) ->
                put(key, LocalizedTranslation(PluralTranslationContent(forms), emptyMap()))
            }
        },
    )

    val strings: Map<String, String>
        get() = translations.mapNotNullValues { translation ->
            (translation.main as? PlainTranslationContent)?.value
        }

    val plurals: Map<String, Map<PluralCategory, String>>
        get() = translations.mapNotNullValues { translation ->
            (translation.main as? PluralTranslationContent)?.forms
        }
}

/**
 * Drops each entry whose transform gives null and keeps the rest under their original keys.
 */
private inline fun <K, V, R : Any> Map<K, V>.mapNotNullValues(transform: (V) -> R?): Map<K, R> =
    buildMap {
        for ((key, value) in this@mapNotNullValues) {
            val transformed = transform(value)
            if (transformed != null) {
                put(key, transformed)
            }
        }
    }
