/*
 * Produces a loggable copy of a URL: credentials are cleared, and every query parameter except
 * platform, version and target_version has its value replaced with REDACTED.
 */
package dalbevan.internal

import okhttp3.HttpUrl

private val InfoSafeQueryParameters =
    setOf(
        "platform",
        "version",
        "target_version",
    )

internal fun HttpUrl.redactedForInfo(): HttpUrl {
    return newBuilder()
        .username("")
        .password("")
        .apply {
            queryParameterNames
                .filterNot(InfoSafeQueryParameters::contains)
                .forEach { name ->
                    setQueryParameter(name, "REDACTED")
                }
        }
        .build()
}
