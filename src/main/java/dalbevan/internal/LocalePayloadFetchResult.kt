/*
 * Outcome of fetching one locale payload: parsed content with its raw payload, a failure, or a
 * stale manifest.
 */
package dalbevan.internal

internal sealed interface LocalePayloadFetchResult {
    data class Updated(
        val content: LocaleContent,
        val payload: String,
    ) : LocalePayloadFetchResult

    data class Failed(
        val message: String,
    ) : LocalePayloadFetchResult

    data class StaleManifest(
        val message: String,
    ) : LocalePayloadFetchResult
}
