/*
 * Holds one validated manifest locale entry, with both its raw and its parsed url.
 */
package dalbevan.internal

import okhttp3.HttpUrl

internal data class ManifestLocalePayload(
    val localeTag: String,
    val name: String?,
    val rawUrl: String,
    val url: HttpUrl,
    val minimumDeltaBaseVersion: Long,
    val version: Long,
)
