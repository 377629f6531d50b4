/*
 * Holds one locale entry from the available-locales flow, with its cache state.
 */
package dalbevan

data class DalbeVanAvailableLocale(
    val localeTag: String,
    val name: String?,
    val isCached: Boolean,
)
