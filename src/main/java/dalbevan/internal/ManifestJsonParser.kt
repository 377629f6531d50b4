/*
 * Turns a manifest JSON string into a ManifestPayload, or returns null after logging why it was
 * rejected. parse reads the locales object through parseLocales, which checks every entry and
 * rejects the whole manifest at the first bad one. It then requires main_language to match one of
 * the resulting locale tags. Version fields go through parsePositiveLong, and each locale keeps
 * both its raw url string and the parsed HttpUrl.
 */
package dalbevan.internal

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

internal object ManifestJsonParser {
    private const val MinimumDeltaBaseVersionField = "minimum_delta_base_version"
    private const val NameField = "name"
    private const val UrlField = "url"
    private const val VersionField = "version"

    /**
     * Any exception, including malformed JSON thrown by the JSONObject constructor, is caught and
     * turned into null. A manifest without a locales object yields an empty list, so its
     * main_language can never match and parsing still returns null.
     */
    fun parse(rawJson: String, logger: SdkLogger): ManifestPayload? {
        return try {
            val root = JSONObject(rawJson)
            val locales = parseLocales(root, logger) ?: return null
            val mainLanguage = parseMainLanguage(root, locales)
            if (mainLanguage == null) {
                logger.error("Manifest main_language is required and must exist in locales.")
                null
            } else {
                ManifestPayload(locales = locales, mainLanguage = mainLanguage)
            }
        } catch (error: Throwable) {
            logger.error("Failed to parse manifest JSON.", error)
            null
        }
    }

    private fun parseMainLanguage(root: JSONObject, locales: List<ManifestLocalePayload>): String? {
        val mainLanguage = LocaleTools.normalizeTag(root.opt("main_language") as? String ?: return null)
        if (mainLanguage.isBlank()) {
            return null
        }
        // Both the main language and every locale key pass through LocaleTools.normalizeTag, so
        // the membership check compares normalized tags on both sides.
        return mainLanguage.takeIf { candidate -> locales.any { locale -> locale.localeTag == candidate } }
    }

    private fun parseLocales(root: JSONObject, logger: SdkLogger): List<ManifestLocalePayload>? {
        val localesObject = root.optJSONObject("locales") ?: return emptyList()
        val result = mutableListOf<ManifestLocalePayload>()

        for (localeKey in localesObject.keys()) {
            val normalizedTag = LocaleTools.normalizeTag(localeKey)
            // Keys that normalize to a blank tag are skipped without failing the manifest, unlike
            // the other checks below.
            if (normalizedTag.isBlank()) {
                continue
            }

            val localeObject = localesObject.optJSONObject(localeKey)
            if (localeObject == null) {
                logger.error("Manifest locale $normalizedTag must be an object.")
                return null
            }

            val minimumDeltaBaseVersion = parsePositiveLong(localeObject.opt(MinimumDeltaBaseVersionField))
            if (minimumDeltaBaseVersion == null) {
                logger.error("Manifest locale $normalizedTag must include a positive integer $MinimumDeltaBaseVersionField.")
                return null
            }

            val version = parsePositiveLong(localeObject.opt(VersionField))
            if (version == null) {
                logger.error("Manifest locale $normalizedTag must include a positive integer $VersionField.")
                return null
            }

            // A url that is not a string is treated as missing. rawUrl keeps the untrimmed text,
            // while parsing uses the trimmed value, and toHttpUrlOrNull accepts only http and
            // https URLs.
            val rawUrlValue = localeObject.opt(UrlField) as? String
            val parsedUrl =
                rawUrlValue
                    ?.trim()
                    ?.takeIf(String::isNotEmpty)
                    ?.toHttpUrlOrNull()

            if (rawUrlValue == null || parsedUrl == null) {
                logger.error("Manifest locale $normalizedTag must include a valid absolute url.")
                return null
            }

            // A JSON null name, or one that is not a string, becomes a null name rather than an
            // error.
            result +=
                ManifestLocalePayload(
                    localeTag = normalizedTag,
                    name = localeObject.opt(NameField).takeIf { value -> value != JSONObject.NULL } as? String,
                    rawUrl = rawUrlValue,
                    url = parsedUrl,
                    minimumDeltaBaseVersion = minimumDeltaBaseVersion,
                    version = version,
                )
        }

        // Sorting by tag gives an order that does not depend on JSON key iteration order, and
        // synchronizeLocales later walks the locales in this order.
        return result.sortedBy { locale -> locale.localeTag }
    }

    /**
     * Accepts only integral boxed numbers above zero: 5 gives 5L, while 0, -2, 5.0 and the string
     * "5" all give null.
     */
    private fun parsePositiveLong(rawValue: Any?): Long? {
        val parsedValue =
            when (rawValue) {
                is Byte -> rawValue.toLong()
                is Int -> rawValue.toLong()
                is Long -> rawValue
                is Short -> rawValue.toLong()
                else -> null
            } ?: return null

        return parsedValue.takeIf { value -> value > 0 }
    }
}
