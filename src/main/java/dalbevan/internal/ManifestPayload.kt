/*
 * A parsed manifest: sorted locale entries plus a main language that is one of their tags.
 */
package dalbevan.internal

internal data class ManifestPayload(
    val locales: List<ManifestLocalePayload>,
    val mainLanguage: String,
)
