/*
 * Tests that ManifestJsonParser.parse returns the manifest with normalized, sorted locale tags,
 * and returns null for manifests whose structure or values do not meet its checks.
 */
package dalbevan.internal

import dalbevan.DalbeVanLogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManifestJsonParserTest {
    private val logger = SdkLogger(DalbeVanLogLevel.Off)

    private fun manifest(main: String, locale: String) = """{"main_language":$main,"locales":{$locale}}"""

    private fun locale(tag: String = "en", version: String = "1", url: String = "\"https://x.test/en\"") =
        """"$tag":{"name":null,"url":$url,"version":$version,"minimum_delta_base_version":1}"""

    @Test
    fun tagsAreNormalizedAndSorted() {
        // Underscores and mixed case are normalized, so "EN_us" becomes "en-US". Locales are
        // sorted by tag, and a null name stays null.
        val payload = ManifestJsonParser.parse(manifest("\"EN_us\"", locale("fr_ca") + "," + locale("en_US")), logger)!!
        assertEquals("en-US", payload.mainLanguage)
        assertEquals(listOf("en-US", "fr-CA"), payload.locales.map { it.localeTag })
        assertNull(payload.locales.first().name)
    }

    @Test
    fun invalidManifestsGiveNull() {
        // Each input gives null. In order: text that is not JSON, a null main language, a main
        // language with no locale entry, version 0, a fractional version, a string version, an ftp
        // URL and a blank URL.
        val invalid = listOf(
            "not json",
            manifest("null", locale()),
            manifest("\"de\"", locale()),
            manifest("\"en\"", locale(version = "0")),
            manifest("\"en\"", locale(version = "1.5")),
            manifest("\"en\"", locale(version = "\"1\"")),
            manifest("\"en\"", locale(url = "\"ftp://x.test/en\"")),
            manifest("\"en\"", locale(url = "\" \"")),
        )
        for (json in invalid) assertNull(json, ManifestJsonParser.parse(json, logger))
    }
}
