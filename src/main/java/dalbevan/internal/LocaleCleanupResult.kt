/*
 * Locales changed by a cleanup pass, kept in insertion order, plus any error messages.
 */
package dalbevan.internal

import java.util.LinkedHashSet

internal data class LocaleCleanupResult(
    val changedLocales: LinkedHashSet<String>,
    val errors: List<String>
)
