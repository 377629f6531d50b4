/*
 * Exercises DalbeVan's public entry points under Robolectric against a MockWebServer. It covers
 * setup validation, update checks with ETag reuse, calls made before setup, variant slugs and
 * their persistence, the revision and available-locale flows, cache reuse after a restart, and log
 * output. Most tests first call setUpAgainst, which points the manifest URL property at the server
 * and sets DalbeVan up again with no start check. They then enqueue answers in the order a check
 * requests them. The RecordingLocaleManager shadow keeps the override locale config so a test can
 * read back the locales DalbeVan published.
 */
package dalbevan

import android.app.LocaleConfig
import android.app.LocaleManager
import android.util.Log
import dalbevan.DalbeVanUpdateResult.DalbeVanUpdateStatus
import dalbevan.internal.OtaLocalizationController
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DalbeVanTest {
    @get:Rule
    val server = MockWebServer()

    @Test
    fun setupValidatesInputThenChecksOnStartWithTheTrimmedId() = runBlocking<Unit> {
        val app = RuntimeEnvironment.getApplication()
        // A publish id that is blank after trimming is rejected before any other work starts.
        assertThrows(IllegalArgumentException::class.java) { DalbeVan.setup(app, " ") }
        assertThrows(IllegalArgumentException::class.java) {
            // A negative periodic interval is rejected, whether it is given in hours or in days.
            DalbeVan.setup(app, "app", DalbeVanUpdatePolicy(periodicIntervalInHours = -1))
        }
        assertThrows(IllegalArgumentException::class.java) {
            DalbeVan.setup(app, "app", DalbeVanUpdatePolicy(periodicIntervalInDays = -1), variant = DalbeVanVariant.Main)
        }

        // setUpAgainst is called first so that the manifest URL points at the server. The plain
        // setup that follows uses the default policy, which starts a check on its own, as the
        // request below shows.
        setUpAgainst(server, publishId = "first")
        server.enqueue(server.manifest("en", ManifestLocale("en")))
        server.enqueue(payload("ok" to "Okay"))
        DalbeVan.setup(app, " second ")

        // The start check sends the trimmed id "second" in the X-OTA-Publish-Id header.
        assertEquals("second", server.takeRequest(10, TimeUnit.SECONDS)!!.getHeader("X-OTA-Publish-Id"))
        // The start check runs without being awaited, so the test waits, for at most 10 seconds,
        // until the revision rises above 0 before reading the text.
        withTimeout(10_000) { DalbeVan.getRevisionFlow().first { it > 0 } }
        assertEquals("Okay", app.dalbeVan().getString(android.R.string.ok))
    }

    @Test
    fun checkForUpdatesSyncsLocalesThenReusesTheManifestOnNotModified() = runBlocking<Unit> {
        setUpAgainst(server)
        // The manifest ETag "v1" is stored together with the manifest for the next conditional
        // request.
        server.enqueue(server.manifest("en", ManifestLocale("en"), ManifestLocale("fr"), etag = "\"v1\""))
        server.enqueue(payload("ok" to "Okay"))
        server.enqueue(payload("ok" to "D'accord"))
        val first = DalbeVan.checkForUpdates()
        // The first check downloads both listed locales and reports each of them as updated.
        assertEquals(DalbeVanUpdateStatus.Updated, first.status)
        assertEquals(setOf("en", "fr"), first.updatedLocales)

        server.enqueue(MockResponse().setResponseCode(304))
        // A 304 answer reuses the stored manifest and yields NoChange, with no updated locales and
        // no error message.
        assertEquals(DalbeVanUpdateResult(DalbeVanUpdateStatus.NoChange), DalbeVan.checkForUpdates())
        // The first check made three requests: the manifest, en and fr. The fourth request is the
        // conditional manifest request, which carries the stored ETag.
        repeat(3) { server.takeRequest() }
        assertEquals("\"v1\"", server.takeRequest().getHeader("If-None-Match"))
        // After the 304, no locale payload is requested, so the total stays at four requests.
        assertEquals(4, server.requestCount)
    }

    @Test
    fun callsBeforeSetupFailOrThrow() = runBlocking<Unit> {
        // Reflection clears the private controller so that the object looks as if it was never set
        // up. Any existing controller is stopped first.
        val field = DalbeVan::class.java.getDeclaredField("controller").apply { isAccessible = true }
        (field.get(DalbeVan) as OtaLocalizationController?)?.stop()
        field.set(DalbeVan, null)

        // Before setup, checkForUpdates reports a Failed result whose message mentions setup.
        // getVariant and setVariant throw IllegalStateException instead.
        val result = DalbeVan.checkForUpdates()
        assertEquals(DalbeVanUpdateStatus.Failed, result.status)
        assertTrue(result.errorMessage!!.contains("setup"))
        assertThrows(IllegalStateException::class.java) { runBlocking { DalbeVan.getVariant() } }
        assertThrows(IllegalStateException::class.java) { runBlocking { DalbeVan.setVariant(DalbeVanVariant.Main) } }
    }

    @Test
    fun fromSlugAcceptsLowercaseSlugsOfAtMost64Bytes() {
        // Accepted slugs start with a lowercase letter and then use lowercase letters, digits, "_"
        // and "-", up to 64 characters. The loop rejects an empty slug, a leading digit, an
        // uppercase letter, a space, a non-ASCII letter and a 65-character slug.
        assertEquals("a1_b-c", DalbeVanVariant.fromSlug("a1_b-c").slug)
        assertEquals("a".repeat(64), DalbeVanVariant.fromSlug("a".repeat(64)).slug)
        for (slug in listOf("", "1a", "Abc", "a b", "é", "a".repeat(65))) {
            assertThrows(IllegalArgumentException::class.java) { DalbeVanVariant.fromSlug(slug) }
        }
        // A slug spelled "main" is a separate variant and is not equal to Main.
        assertNotEquals(DalbeVanVariant.Main, DalbeVanVariant.fromSlug("main"))
    }

    @Test
    fun variantsArePersistedPerPublishIdAndChooseVariantContent() = runBlocking<Unit> {
        // The "cancel" key has the main text "Never mind" and a "formal" variation, "Cancel
        // request".
        val app = setUpAgainst(server)
        server.enqueue(server.manifest("en", ManifestLocale("en")))
        server.enqueue(
            MockResponse().setBody(
                """[{"key":"cancel","values":[{"value":"Never mind","variations":[{"variation":"formal","value":"Cancel request"}]}]}]""",
            ),
        )
        DalbeVan.checkForUpdates()
        val formal = DalbeVanVariant.fromSlug("formal")
        // persist = true stores the variant under the current publish id, "app".
        DalbeVan.setVariant(formal, persist = true)
        assertEquals("Cancel request", app.dalbeVan().getString(android.R.string.cancel))

        setUpAgainst(server, publishId = "other")
        // The publish id "other" has no stored variant, so it starts on Main.
        assertEquals(DalbeVanVariant.Main, DalbeVan.getVariant())
        // The variant argument passed to setup selects formal for "other".
        DalbeVan.setup(app, "other", DalbeVanUpdatePolicy(checkOnStart = false), variant = formal)
        assertEquals(formal, DalbeVan.getVariant())
        // Setting "app" up again restores its persisted formal variant. The cached payload serves
        // the variation without a new check.
        setUpAgainst(server)
        assertEquals(formal, DalbeVan.getVariant())
        assertEquals("Cancel request", app.dalbeVan().getString(android.R.string.cancel))

        // resetVariant goes back to the main text, and the next setup also reads Main, so the
        // reset is persisted as well.
        DalbeVan.resetVariant()
        assertEquals("Never mind", app.dalbeVan().getString(android.R.string.cancel))
        setUpAgainst(server)
        assertEquals(DalbeVanVariant.Main, DalbeVan.getVariant())
    }

    @Test
    @Config(shadows = [RecordingLocaleManager::class])
    fun flowsFollowContentVariantAndManifestLocales() = runBlocking<Unit> {
        val app = setUpAgainst(server)
        server.enqueue(server.manifest("en", ManifestLocale("en", name = "English"), ManifestLocale("fr", name = "Français")))
        server.enqueue(payload("ok" to "Okay"))
        // The fr payload request fails with HTTP 500, yet the check still reports Updated because
        // en was applied. The error message names fr.
        server.enqueue(MockResponse().setResponseCode(500))
        val result = DalbeVan.checkForUpdates()
        assertEquals(DalbeVanUpdateResult.DalbeVanUpdateStatus.Updated, result.status)
        assertTrue(result.errorMessage!!.contains("fr"))
        // One applied update gives revision 1.
        assertEquals(1, DalbeVan.getRevisionFlow().value)
        // Both manifest locales are listed with their names. Only en is marked true; fr, whose
        // download failed, is marked false.
        assertEquals(
            listOf(DalbeVanAvailableLocale("en", "English", true), DalbeVanAvailableLocale("fr", "Français", false)),
            DalbeVan.getAvailableLocalesFlow().value,
        )
        // The locales published to the LocaleManager override config include fr, even though its
        // payload failed.
        val published = app.getSystemService(LocaleManager::class.java)!!.overrideLocaleConfig!!.supportedLocales!!
        assertEquals("en,fr", published.toLanguageTags())

        DalbeVan.setVariant(DalbeVanVariant.fromSlug("formal"))
        // Selecting the same variant twice bumps the revision only once, from 1 to 2.
        DalbeVan.setVariant(DalbeVanVariant.fromSlug("formal"))
        assertEquals(2, DalbeVan.getRevisionFlow().value)
    }

    @Test
    fun cachedTranslationsAreServedAfterARestart() = runBlocking<Unit> {
        val app = setUpAgainst(server)
        server.enqueue(server.manifest("en", ManifestLocale("en")))
        server.enqueue(payload("ok" to "Okay"))
        DalbeVan.checkForUpdates()

        // After a fresh setup, the cached text is served. The request count stays at the two
        // requests made by the first check.
        setUpAgainst(server)
        DalbeVan.getVariant()
        assertEquals("Okay", app.dalbeVan().getString(android.R.string.ok))
        assertEquals(2, server.requestCount)
    }

    @Test
    fun logsGoToLogcatWithThePrefixAndRedactedUrlsAtInfo() = runBlocking<Unit> {
        setUpAgainst(server)
        server.enqueue(server.manifest("en", ManifestLocale("en")))
        server.enqueue(payload("ok" to "Okay"))
        DalbeVan.checkForUpdates()
        // At the Off log level, nothing is logged under the DalbeVan tag.
        assertTrue(ShadowLog.getLogsForTag("DalbeVan").isEmpty())

        setUpAgainst(server, logLevel = DalbeVanLogLevel.Info)
        // Version 2 makes the check fetch a delta, so the logged locale URL carries version and
        // target_version after the token.
        server.enqueue(server.manifest("en", ManifestLocale("en", version = 2)))
        server.enqueue(payload("ok" to "Okay"))
        DalbeVan.checkForUpdates()
        val logs = ShadowLog.getLogsForTag("DalbeVan")
        // At Info level, every line is an INFO line that starts with "DalbeVan: ". The token's
        // value shows only as REDACTED and the word "secret" never appears.
        assertTrue(logs.all { it.type == Log.INFO && it.msg.startsWith("DalbeVan: ") })
        assertTrue(logs.any { it.msg.contains("/locales/en?version=1&target_version=2&token=REDACTED") })
        assertFalse(logs.any { it.msg.contains("secret") })
    }
}

/** Keeps the override locale config that Robolectric's LocaleManager service drops. */
@Implements(LocaleManager::class)
class RecordingLocaleManager {
    private var overrideConfig: LocaleConfig? = null

    @Implementation
    fun setOverrideLocaleConfig(config: LocaleConfig?) {
        // The set config is kept in memory so that getOverrideLocaleConfig can return it.
        overrideConfig = config
    }

    @Implementation
    fun getOverrideLocaleConfig(): LocaleConfig? = overrideConfig
}
