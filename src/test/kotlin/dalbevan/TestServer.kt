package dalbevan

import android.app.Application
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** One locale of a manifest that [manifest] serves; its url carries a query value that Info logs redact. */
data class ManifestLocale(
    val tag: String,
    val version: Long = 1,
    val minimumDeltaBaseVersion: Long = 1,
    val name: String = tag,
)

fun MockWebServer.manifest(mainLanguage: String, vararg locales: ManifestLocale, etag: String? = null): MockResponse {
    val entries = JSONObject()
    for (locale in locales) {
        entries.put(
            locale.tag,
            JSONObject()
                .put("name", locale.name)
                .put("url", url("/locales/${locale.tag}?token=secret").toString())
                .put("version", locale.version)
                .put("minimum_delta_base_version", locale.minimumDeltaBaseVersion),
        )
    }
    val response = MockResponse().setBody(JSONObject().put("main_language", mainLanguage).put("locales", entries).toString())
    return if (etag == null) response else response.setHeader("ETag", etag)
}

/** A locale payload of plain strings. */
fun payload(vararg strings: Pair<String, String>): MockResponse =
    MockResponse().setBody(strings.joinToString(",", "[", "]") { (key, value) -> """{"key":"$key","values":[{"value":"$value"}]}""" })

/** Points DalbeVan at the server and sets it up on the Robolectric application with no start check. */
fun setUpAgainst(
    server: MockWebServer,
    publishId: String = "app",
    logLevel: DalbeVanLogLevel = DalbeVanLogLevel.Off,
    cacheStore: DalbeVanCacheStore? = null,
): Application {
    System.setProperty("dalbevan.manifestUrl", server.url("/manifest").toString())
    val app = RuntimeEnvironment.getApplication()
    DalbeVan.setup(app, publishId, DalbeVanUpdatePolicy(checkOnStart = false), cacheStore, logLevel = logLevel)
    return app
}
