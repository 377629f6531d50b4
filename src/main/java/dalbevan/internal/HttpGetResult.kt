/*
 * A GET outcome: a body with an optional ETag, NotModified for 304, or a Failure with an optional
 * status and cause.
 */
package dalbevan.internal

internal sealed interface HttpGetResult {
    data class Success(val body: String, val etag: String?) : HttpGetResult
    data object NotModified : HttpGetResult
    data class Failure(
        val message: String,
        val statusCode: Int? = null,
        val throwable: Throwable? = null
    ) : HttpGetResult
}
