/*
 * Checks AndroidCacheStore on top of FlakyPreferences, which can make commits apply their edits
 * yet report failure. When one commit fails, a write rolls back to the earlier bundle. When the
 * rollback commit fails too, the locale is quarantined and reads return nothing. A delete that
 * cannot be confirmed leaves the tag in the pending deletion set. Variants are stored per trimmed
 * publish id.
 */
package dalbevan.internal

import android.content.Context
import android.content.SharedPreferences
import dalbevan.DalbeVanCachedLocaleBundle
import dalbevan.DalbeVanVariant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidCacheStoreTest {
    private val prefs = FlakyPreferences(
        RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE),
    )
    private val store = AndroidCacheStore(prefs)

    private fun bundle(version: Long) =
        DalbeVanCachedLocaleBundle("fr", "[]", minimumDeltaBaseVersion = 1, version = version, url = "https://x.test/fr")

    @Test
    fun failedCommitsRollBackOrQuarantine() = runBlocking<Unit> {
        // Version 1 is written successfully and becomes the state to roll back to.
        store.dalbeVanWriteLocaleBundle(bundle(1))

        // Only the write's commit fails, so the rollback succeeds. The exception is exactly
        // IllegalStateException, not a subclass, and version 1 is still read back.
        prefs.failingCommits = 1
        val rolledBack = assertThrows(IllegalStateException::class.java) { runBlocking { store.dalbeVanWriteLocaleBundle(bundle(2)) } }
        assertEquals(IllegalStateException::class.java, rolledBack.javaClass)
        assertEquals(bundle(1), store.dalbeVanReadLocaleBundle("fr"))

        // Both the write's commit and the rollback commit fail. The store throws
        // CacheIntegrityException, and reads of fr return nothing instead of a half-applied
        // bundle.
        prefs.failingCommits = 2
        assertThrows(CacheIntegrityException::class.java) { runBlocking { store.dalbeVanWriteLocaleBundle(bundle(3)) } }
        assertNull(store.dalbeVanReadLocaleBundle("fr"))
        assertEquals(emptyList<DalbeVanCachedLocaleBundle>(), store.dalbeVanReadAllLocaleBundles())

        // A later successful write brings the locale back into the reads.
        store.dalbeVanWriteLocaleBundle(bundle(4))
        assertEquals(listOf(bundle(4)), store.dalbeVanReadAllLocaleBundles())
        // When a delete's commits fail, the bundle is no longer readable and "fr" stays recorded
        // as a pending deletion.
        prefs.failingCommits = 2
        assertThrows(CacheIntegrityException::class.java) { runBlocking { store.dalbeVanDeleteLocaleBundle("fr") } }
        assertNull(store.dalbeVanReadLocaleBundle("fr"))
        assertEquals(setOf("fr"), store.pendingLocaleDeletionTags())
    }

    @Test
    fun variantsAreKeptPerTrimmedPublishId() = runBlocking<Unit> {
        val formal = DalbeVanVariant.fromSlug("formal")
        store.dalbeVanWriteVariant("a", formal)
        store.dalbeVanWriteVariant("b", DalbeVanVariant.Main)
        // The publish id is trimmed on read, so " a " finds the variant written under "a". An id
        // that was never written, "c", reads as null.
        assertEquals(formal, store.dalbeVanReadVariant(" a "))
        assertEquals(DalbeVanVariant.Main, store.dalbeVanReadVariant("b"))
        assertNull(store.dalbeVanReadVariant("c"))
    }

    /** Preferences whose next failingCommits commits apply their edits yet report failure, as a failed disk write does. */
    class FlakyPreferences(private val prefs: SharedPreferences) : SharedPreferences by prefs {
        var failingCommits = 0

        override fun edit(): SharedPreferences.Editor {
            val editor = prefs.edit()
            return object : SharedPreferences.Editor by editor {
                // The real commit runs first, so the edit is applied even when the result is
                // reported as failed. If failingCommits is 1, the first commit checks 1 <= 0,
                // which is false, and drops the counter to 0. The next commit checks 0 <= 0 and
                // succeeds. When the real commit fails, && skips the decrement.
                override fun commit(): Boolean = editor.commit() && failingCommits-- <= 0
            }
        }
    }
}
