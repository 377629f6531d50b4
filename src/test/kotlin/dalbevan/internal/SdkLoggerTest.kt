/*
 * Tests SdkLogger through a sink that records the level, message and throwable of each emitted
 * line. It checks filtering by the configured level, throwables that are attached only at Verbose,
 * the "DalbeVan: " prefix, splitting of long messages into 3500-character chunks, and the
 * redaction of URL query values at Info.
 */
package dalbevan.internal

import dalbevan.DalbeVanLogLevel
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkLoggerTest {
    private val lines = mutableListOf<Triple<DalbeVanLogLevel, String, Throwable?>>()

    private fun logger(level: DalbeVanLogLevel) = SdkLogger(level) { lineLevel, message, throwable ->
        lines += Triple(lineLevel, message, throwable)
    }

    @Test
    fun levelsFilterMessagesAndOnlyVerboseAttachesErrorThrowables() {
        val failure = RuntimeException("boom")
        for (level in DalbeVanLogLevel.entries) {
            logger(level).apply {
                error("e", failure)
                info("i")
                verbose("v")
            }
        }
        // Grouped by the logger's level: Off emits nothing, Error emits e, Info emits e and i, and
        // Verbose emits all three. Only the Verbose logger passes the throwable with e.
        assertEquals(
            listOf(
                Triple(DalbeVanLogLevel.Error, "DalbeVan: e", null),
                Triple(DalbeVanLogLevel.Error, "DalbeVan: e", null),
                Triple(DalbeVanLogLevel.Info, "DalbeVan: i", null),
                Triple(DalbeVanLogLevel.Error, "DalbeVan: e", failure),
                Triple(DalbeVanLogLevel.Info, "DalbeVan: i", null),
                Triple(DalbeVanLogLevel.Verbose, "DalbeVan: v", null),
            ),
            lines,
        )
    }

    @Test
    fun longMessagesAreSplitIntoPrefixedChunks() {
        val failure = RuntimeException("boom")
        // A message that already starts with the prefix is not prefixed twice. The remaining 7001
        // characters are split into chunks of 3500, 3500 and 1, and each chunk is prefixed. The
        // throwable is attached only to the last chunk. An empty message yields "DalbeVan:" with
        // no trailing space.
        logger(DalbeVanLogLevel.Verbose).verbose("DalbeVan: " + "a".repeat(3500) + "b".repeat(3500) + "c", failure)
        logger(DalbeVanLogLevel.Info).info("")
        assertEquals(
            listOf("DalbeVan: " + "a".repeat(3500), "DalbeVan: " + "b".repeat(3500), "DalbeVan: c", "DalbeVan:"),
            lines.map { it.second },
        )
        assertEquals(listOf(null, null, failure, null), lines.map { it.third })
    }

    @Test
    fun infoUrlsKeepOnlyVersionValues() {
        // The user info is removed and the token value becomes REDACTED, while the platform,
        // version and target_version values are kept.
        val url = "https://user:pw@x.test/l?platform=android&version=2&target_version=3&token=t".toHttpUrl()
        assertEquals(
            "https://x.test/l?platform=android&version=2&target_version=3&token=REDACTED",
            url.redactedForInfo().toString(),
        )
    }
}
