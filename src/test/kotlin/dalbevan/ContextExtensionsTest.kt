package dalbevan

import dalbevan.android.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContextExtensionsTest {
    @Test
    fun bundledTextIsServedWithoutTranslations() {
        val app = RuntimeEnvironment.getApplication()
        DalbeVan.setup(app, "publish-id", DalbeVanUpdatePolicy(checkOnStart = false))
        val context = app.dalbeVan()

        assertEquals(app.getString(android.R.string.ok), context.getString(android.R.string.ok))
        assertEquals("one", context.resources.getQuantityString(R.plurals.dalbevan_internal_plural_quantity, 1))
    }
}
