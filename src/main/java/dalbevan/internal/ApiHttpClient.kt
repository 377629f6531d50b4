/*
 * Sends GET requests through OkHttp and turns each outcome into an HttpGetResult. One client
 * applies the same timeout to the call, connect, read and write phases. get adds the publish-id
 * header and, when given, If-None-Match. It logs the request, runs the blocking call on the IO
 * dispatcher and reads the whole body. It then maps 304 to NotModified, 2xx to Success and any
 * other status to Failure. IO errors and other throwables also become Failure, except coroutine
 * cancellation, which is rethrown.
 */
package dalbevan.internal

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class ApiHttpClient(
    requestTimeout: Duration,
    private val logger: SdkLogger
) {
    /**
     * OkHttp treats a timeout of 0 as no timeout, so a zero or sub-millisecond Duration is clamped
     * to 1 ms to keep a finite limit.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(requestTimeout.inWholeMilliseconds.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
        .connectTimeout(requestTimeout.inWholeMilliseconds.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
        .readTimeout(requestTimeout.inWholeMilliseconds.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
        .writeTimeout(requestTimeout.inWholeMilliseconds.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
        .build()

    suspend fun get(
        operationName: String,
        url: HttpUrl,
        otaPublishId: String,
        ifNoneMatch: String? = null
    ): HttpGetResult {
        val requestBuilder = Request.Builder()
            .url(url)
            .header(OtaPublishIdHeader, otaPublishId)
        // With a null or blank validator the header is left off, so the server answers with a full
        // body instead of 304.
        if (!ifNoneMatch.isNullOrBlank()) {
            requestBuilder.header(IfNoneMatchHeader, ifNoneMatch)
        }
        val request = requestBuilder
            .get()
            .build()
        // Only the info line passes the URL through redactedForInfo; the raw URL and headers go to
        // verbose output alone.
        logger.info("$operationName request: ${request.method} ${request.url.redactedForInfo()}")
        logger.verbose("$operationName request URL: ${request.url}")
        logger.verbose("$operationName request headers:\n${request.headers}")
        logger.verbose("$operationName request body: <none>")

        return try {
            // execute() blocks the thread, so it runs on Dispatchers.IO; use closes the response
            // on every path.
            withContext(Dispatchers.IO) {
                client.newCall(request).execute().use { response ->
                    logger.info("$operationName response: HTTP ${response.code}")
                    logger.verbose("$operationName response headers:\n${response.headers}")
                    // The body is read before the status is checked, so error bodies are logged
                    // too; a null body becomes an empty string.
                    val body = response.body?.string().orEmpty()
                    logger.verbose("$operationName response body:\n$body")
                    when {
                        response.code == HttpNotModified -> HttpGetResult.NotModified
                        response.code in 200..299 -> responseToSuccess(response, body)
                        else -> {
                            logger.error("$operationName failed")
                            HttpGetResult.Failure(
                                message = "Request failed with HTTP ${response.code} for $url",
                                statusCode = response.code
                            )
                        }
                    }
                }
            }
        } catch (error: IOException) {
            logger.error("$operationName failed", error)
            HttpGetResult.Failure(error.message ?: "Network failure", throwable = error)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            logger.error("$operationName failed unexpectedly", error)
            HttpGetResult.Failure(error.message ?: "Unexpected failure", throwable = error)
        }
    }

    /**
     * etag is null when the response has no ETag header.
     */
    private fun responseToSuccess(response: Response, body: String): HttpGetResult =
        HttpGetResult.Success(body = body, etag = response.header(EtagHeader))

    private companion object {
        const val OtaPublishIdHeader = "X-OTA-Publish-Id"
        const val IfNoneMatchHeader = "If-None-Match"
        const val EtagHeader = "ETag"
        const val HttpNotModified = 304
    }
}
