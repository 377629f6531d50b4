/*
 * Fetches a locale payload over HTTP and maps the transport result to a LocalePayloadFetchResult.
 * fetch rewrites the payload URL's version query parameters and asks ApiHttpClient for it. It then
 * turns a 409 into StaleManifest, a 304 or any other failure into Failed, and a decodable body
 * into Updated.
 */
package dalbevan.internal

import okhttp3.HttpUrl

internal class TranslationClient(
    private val httpClient: ApiHttpClient,
    private val logger: SdkLogger
) {
    suspend fun fetch(
        payloadUrl: HttpUrl,
        otaPublishId: String,
        version: Long?,
        targetVersion: Long
    ): LocalePayloadFetchResult {
        // Existing updated_at, version and target_version parameters are removed first so stale or
        // duplicate values never reach the server; e.g. ...?version=3 with version null and
        // targetVersion 7 becomes ...?target_version=7.
        val requestUrl = payloadUrl.newBuilder()
            .removeAllQueryParameters(LegacyUpdatedAtQueryParameter)
            .removeAllQueryParameters(VersionQueryParameter)
            .removeAllQueryParameters(TargetVersionQueryParameter)
            .also { builder ->
                version?.let { builder.addQueryParameter(VersionQueryParameter, it.toString()) }
                builder.addQueryParameter(TargetVersionQueryParameter, targetVersion.toString())
            }
            .build()

        return when (val result = httpClient.get(
            operationName = "Locale synchronization",
            url = requestUrl,
            otaPublishId = otaPublishId
        )) {
            is HttpGetResult.NotModified -> {
                // A 304 carries no body to decode, so it is reported as a failure naming the full
                // request URL.
                LocalePayloadFetchResult.Failed(
                    message = "Unexpected HTTP 304 for locale payload request: $requestUrl"
                )
            }

            is HttpGetResult.Failure -> {
                if (result.statusCode == HttpConflict) {
                    LocalePayloadFetchResult.StaleManifest(
                        message = result.message
                    )
                } else {
                    LocalePayloadFetchResult.Failed(
                        message = result.message
                    )
                }
            }

            is HttpGetResult.Success -> {
                // A body that LocalePayloadJsonCodec cannot decode returns early as Failed instead
                // of Updated.
                val decoded = LocalePayloadJsonCodec.decode(result.body, logger)
                    ?: return LocalePayloadFetchResult.Failed(
                        message = "Locale payload parse failure"
                    )

                LocalePayloadFetchResult.Updated(
                    payload = decoded.payload,
                    content = decoded.content
                )
            }
        }
    }

    private companion object {
        const val LegacyUpdatedAtQueryParameter = "updated_at"
        const val VersionQueryParameter = "version"
        const val TargetVersionQueryParameter = "target_version"
        const val HttpConflict = 409
    }
}
