/*
 * Drives OtaLocalizationController through DalbeVan.checkForUpdates against a MockWebServer. It
 * checks manifest answers that fail the check, and a single refetch of the manifest without its
 * ETag after a 409 on a locale request. It also checks delta merges until the minimum delta base
 * passes the cached version, removal of locales dropped from the manifest, and a failed cache
 * write. okText and cancelText build a new dalbeVan context on each read, so they show the state
 * after the most recent check.
 */
package dalbevan.internal

import dalbevan.DalbeVan
import dalbevan.DalbeVanCacheStore
import dalbevan.DalbeVanCachedLocaleBundle
import dalbevan.DalbeVanUpdateResult.DalbeVanUpdateStatus
import dalbevan.ManifestLocale
import dalbevan.dalbeVan
import dalbevan.manifest
import dalbevan.payload
import dalbevan.setUpAgainst
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OtaLocalizationControllerTest {
    @get:Rule
    val server = MockWebServer()

    private val okText get() = RuntimeEnvironment.getApplication().dalbeVan().getString(android.R.string.ok)
    private val cancelText get() = RuntimeEnvironment.getApplication().dalbeVan().getString(android.R.string.cancel)

    @Test
    fun unusableManifestAnswersFailTheCheck() = runBlocking<Unit> {
        setUpAgainst(server)
        server.enqueue(MockResponse().setResponseCode(304))
        // A 304 is only usable when a manifest is already stored. The next answer names the main
        // language de, which has no locale entry, so parsing fails. A 503 also fails the check.
        assertEquals("Manifest returned HTTP 304 without cached manifest state", DalbeVan.checkForUpdates().errorMessage)
        server.enqueue(MockResponse().setBody("""{"main_language":"de","locales":{}}"""))
        assertEquals("Manifest payload parse failure", DalbeVan.checkForUpdates().errorMessage)
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals(DalbeVanUpdateStatus.Failed, DalbeVan.checkForUpdates().status)
    }

    @Test
    fun staleManifestIsRefetchedOnceWithoutItsEtag() = runBlocking<Unit> {
        setUpAgainst(server)
        // The first check stores manifest ETag "a" and en at version 1.
        server.enqueue(server.manifest("en", ManifestLocale("en"), etag = "\"a\""))
        server.enqueue(payload("ok" to "Okay"))
        DalbeVan.checkForUpdates()

        server.enqueue(server.manifest("en", ManifestLocale("en", version = 2), etag = "\"b\""))
        // The delta request from 1 to 2 gets a 409. The controller then fetches the manifest
        // again, gets version 3, and requests a delta from 1 to 3.
        server.enqueue(MockResponse().setResponseCode(409))
        server.enqueue(server.manifest("en", ManifestLocale("en", version = 3), etag = "\"c\""))
        server.enqueue(payload("ok" to "Okay 3"))
        val retried = DalbeVan.checkForUpdates()
        assertEquals(DalbeVanUpdateStatus.Updated, retried.status)
        assertEquals("Okay 3", okText)
        // Requests 1 and 2 belong to the first check, and request 3 is the conditional manifest
        // request with "a". Request 4 is the delta that got the 409. Request 5, the refetch, drops
        // If-None-Match. Request 6 asks for 1 to 3.
        repeat(2) { server.takeRequest() }
        assertEquals("\"a\"", server.takeRequest().getHeader("If-None-Match"))
        server.takeRequest()
        assertNull(server.takeRequest().getHeader("If-None-Match"))
        assertTrue(server.takeRequest().path!!.contains("version=1&target_version=3"))

        server.enqueue(server.manifest("en", ManifestLocale("en", version = 4)))
        // A second 409 after the single refetch fails the check with "remained stale". The text
        // from version 3 is still served.
        server.enqueue(MockResponse().setResponseCode(409))
        server.enqueue(server.manifest("en", ManifestLocale("en", version = 5)))
        server.enqueue(MockResponse().setResponseCode(409))
        val stale = DalbeVan.checkForUpdates()
        assertEquals(DalbeVanUpdateStatus.Failed, stale.status)
        assertTrue(stale.errorMessage!!.contains("remained stale"))
        assertEquals("Okay 3", okText)
    }

    @Test
    fun deltasMergeOntoTheCacheUntilTheMinimumDeltaBaseMoves() = runBlocking<Unit> {
        setUpAgainst(server)
        server.enqueue(server.manifest("en", ManifestLocale("en")))
        server.enqueue(payload("ok" to "Okay", "cancel" to "Never mind"))
        DalbeVan.checkForUpdates()

        server.enqueue(server.manifest("en", ManifestLocale("en", version = 2)))
        // The minimum delta base of 1 does not exceed the cached version 1, so the delta is
        // merged: ok is kept and cancel is replaced.
        server.enqueue(payload("cancel" to "Stop"))
        assertEquals(setOf("en"), DalbeVan.checkForUpdates().updatedLocales)
        assertEquals("Okay" to "Stop", okText to cancelText)

        // The minimum delta base 3 exceeds the cached version 2, so the full payload replaces the
        // cache. Because ok is missing from that payload, ok falls back to the bundled string.
        server.enqueue(server.manifest("en", ManifestLocale("en", version = 3, minimumDeltaBaseVersion = 3)))
        server.enqueue(payload("cancel" to "Halt"))
        DalbeVan.checkForUpdates()
        val bundled = RuntimeEnvironment.getApplication().getString(android.R.string.ok)
        assertEquals(bundled to "Halt", okText to cancelText)
        // Request 4 is the delta, whose version parameters follow the manifest URL's own token
        // query. Request 6 is the full download, which carries only target_version.
        repeat(3) { server.takeRequest() }
        assertTrue(server.takeRequest().path!!.endsWith("token=secret&version=1&target_version=2"))
        server.takeRequest()
        assertTrue(server.takeRequest().path!!.endsWith("token=secret&target_version=3"))
    }

    @Test
    fun localesDroppedFromTheManifestLeaveTheCache() = runBlocking<Unit> {
        val app = setUpAgainst(server)
        server.enqueue(server.manifest("en", ManifestLocale("en"), ManifestLocale("fr")))
        server.enqueue(payload("ok" to "Okay"))
        server.enqueue(payload("ok" to "D'accord"))
        DalbeVan.checkForUpdates()

        // fr is missing from the new manifest, so it is reported as updated and its cached bundle
        // is deleted. A fr device then gets the main language's text.
        server.enqueue(server.manifest("en", ManifestLocale("en")))
        assertEquals(setOf("fr"), DalbeVan.checkForUpdates().updatedLocales)
        assertNull(AndroidCacheStore(app).dalbeVanReadLocaleBundle("fr"))
        RuntimeEnvironment.setQualifiers("fr")
        assertEquals("Okay", okText)
    }

    @Test
    fun failedBundleWriteKeepsTheOldContentAndReportsTheError() = runBlocking<Unit> {
        val app = RuntimeEnvironment.getApplication()
        val store = FailingStore(AndroidCacheStore(app))
        setUpAgainst(server, cacheStore = store)
        server.enqueue(server.manifest("en", ManifestLocale("en")))
        server.enqueue(payload("ok" to "Okay"))
        DalbeVan.checkForUpdates()

        store.failBundleWrites = true
        // The minimum delta base of 2 forces a full download. When its write fails, the result is
        // NoChange with the persistence error, and both the served text and the cached version
        // stay at version 1.
        server.enqueue(server.manifest("en", ManifestLocale("en", version = 2, minimumDeltaBaseVersion = 2)))
        server.enqueue(payload("ok" to "Okay 2"))
        val result = DalbeVan.checkForUpdates()
        assertEquals(DalbeVanUpdateStatus.NoChange, result.status)
        assertEquals("Failed to persist locale update for en", result.errorMessage)
        assertEquals("Okay", okText)
        assertEquals(1L, store.dalbeVanReadLocaleBundle("en")!!.version)
    }

    /**
     * FailingStore passes every call to the real store, except that bundle writes throw "disk
     * full" while failBundleWrites is set.
     */
    private class FailingStore(private val store: AndroidCacheStore) : DalbeVanCacheStore by store {
        var failBundleWrites = false

        override suspend fun dalbeVanWriteLocaleBundle(bundle: DalbeVanCachedLocaleBundle) {
            check(!failBundleWrites) { "disk full" }
            store.dalbeVanWriteLocaleBundle(bundle)
        }
    }
}
