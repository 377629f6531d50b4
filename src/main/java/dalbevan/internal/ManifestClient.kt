/*
 * Fetches the manifest through the shared HTTP client, optionally with an ETag, and maps the HTTP
 * outcome to a ManifestFetchResult. Not-modified passes straight through, failures keep their
 * message, and a body that fails to parse is reported as Failed.
 */
package dalbevan.internal

import okhttp3.HttpUrl

internal class ManifestClient(
    private val httpClient: ApiHttpClient,
    private val logger: SdkLogger,
) {
    suspend fun fetch(manifestUrl: HttpUrl, otaPublishId: String, ifNoneMatch: String?): ManifestFetchResult {
        return when (val result = httpClient.get("Manifest synchronization", manifestUrl, otaPublishId, ifNoneMatch)) {
            is HttpGetResult.NotModified -> ManifestFetchResult.NotModified
            is HttpGetResult.Failure -> ManifestFetchResult.Failed(result.message)
            is HttpGetResult.Success -> {
                val payload = ManifestJsonParser.parse(result.body, logger)
                    ?: return ManifestFetchResult.Failed("Manifest payload parse failure")
                // Keeps the raw body and the response ETag alongside the parsed payload.
                ManifestFetchResult.Updated(payload, result.body, result.etag)
            }
        }
    }
}
