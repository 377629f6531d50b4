/*
 * Builds and normalizes locale tags and creates Android Resources for a given locale. normalizeTag
 * and fallbackChain both use buildTag's casing (lowercase language, title-case script, uppercase
 * region), so their tags compare equal as plain strings. currentLocale reads the first configured
 * locale, and resourcesForLocale rebuilds Resources under another locale.
 */
package dalbevan.internal

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import java.util.Locale

internal object LocaleTools {
    /**
     * Turns underscores into hyphens before parsing, so " zh_hant_tw " becomes "zh-Hant-TW"; blank
     * input returns an empty string.
     */
    fun normalizeTag(rawTag: String): String {
        val trimmed = rawTag.trim().replace('_', '-')
        if (trimmed.isEmpty()) {
            return trimmed
        }
        val parsed = Locale.forLanguageTag(trimmed)
        // Tags with no recognizable language are returned trimmed but otherwise unchanged, not
        // rebuilt.
        return if (parsed.language.isNullOrEmpty() || parsed.language == "und") {
            trimmed
        } else {
            buildTag(parsed)
        }
    }

    // Tags ordered from most to least specific: language-Script-REGION, language-REGION, language-Script, language.
    fun fallbackChain(locale: Locale): List<String> {
        val language = locale.language
        if (language.isNullOrBlank()) {
            return emptyList()
        }
        // The linked set keeps insertion order and drops duplicates, so zh-Hant-TW gives
        // zh-Hant-TW, zh-TW, zh-Hant, zh.
        val result = linkedSetOf<String>()
        val lowerLanguage = language.lowercase(Locale.US)
        val script = locale.script
        val country = locale.country
        if (script.isNotEmpty() && country.isNotEmpty()) {
            result += "$lowerLanguage-${titleCase(script)}-${country.uppercase(Locale.US)}"
        }
        if (country.isNotEmpty()) {
            result += "$lowerLanguage-${country.uppercase(Locale.US)}"
        }
        if (script.isNotEmpty()) {
            result += "$lowerLanguage-${titleCase(script)}"
        }
        result += lowerLanguage
        return result.map { normalizeTag(it) }
    }

    fun currentLocale(context: Context): Locale {
        // Falls back to the JVM default locale when the configuration lists no locale.
        return ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()
    }

    fun resourcesForLocale(resources: Resources, locale: Locale): Resources {
        // Copies the configuration so the passed Resources keeps its own locale; the new instance
        // shares its assets and display metrics.
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        @Suppress("DEPRECATION")
        return Resources(resources.assets, resources.displayMetrics, configuration)
    }

    fun tagForLocale(locale: Locale): String {
        return buildTag(locale)
    }

    private fun buildTag(locale: Locale): String {
        val parts = mutableListOf(locale.language.lowercase(Locale.US))
        val script = locale.script
        if (script.isNotEmpty()) {
            parts += titleCase(script)
        }
        val country = locale.country
        if (country.isNotEmpty()) {
            parts += country.uppercase(Locale.US)
        }
        return parts.joinToString("-")
    }

    private fun titleCase(value: String): String {
        val lowered = value.lowercase(Locale.US)
        if (lowered.isEmpty()) {
            return lowered
        }
        return lowered[0].toUpperCase() + lowered.substring(1)
    }
}
