/*
 * Lists the three outcomes of a manifest fetch: updated with payload, body and optional ETag,
 * unchanged, or failed with a message.
 */
package dalbevan.internal

internal sealed interface ManifestFetchResult {
    data class Updated(
        val payload: ManifestPayload,
        val rawBody: String,
        val etag: String?,
    ) : ManifestFetchResult

    data object NotModified : ManifestFetchResult
    data class Failed(val message: String) : ManifestFetchResult
}
