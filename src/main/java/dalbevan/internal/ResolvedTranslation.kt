/*
 * Pairs translated text with the locale it resolved to, which formatting then uses.
 */
package dalbevan.internal

import java.util.Locale

internal data class ResolvedTranslation(val value: String, val locale: Locale)
