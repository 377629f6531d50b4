/*
 * Tests that the context returned by dalbeVan() serves the app's own resources until an update
 * check has stored content, and downloaded strings and plurals afterwards. The update tests
 * enqueue their MockWebServer answers in the order the check asks for them: the manifest first,
 * then one payload for each manifest locale in the order the locales are listed. They switch
 * locale with Robolectric qualifiers, so the locale chain and the fallback to the manifest's main
 * language are checked against what each context returns.
 */
package dalbevan

import dalbevan.android.core.R
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContextExtensionsTest {
    @get:Rule
    val server = MockWebServer()

    @Test
    fun bundledTextIsServedWithoutTranslations() {
        val app = RuntimeEnvironment.getApplication()
        // With checkOnStart = false, setup makes no request, so no downloaded text exists and
        // every lookup must reach the bundled resources.
        DalbeVan.setup(app, "publish-id", DalbeVanUpdatePolicy(checkOnStart = false))
        val context = app.dalbeVan()

        assertEquals(app.getString(android.R.string.ok), context.getString(android.R.string.ok))
        // The bundled plural gives "one" for quantity 1 under the default locale. The later plural
        // test compares against this baseline.
        assertEquals("one", context.resources.getQuantityString(R.plurals.dalbevan_internal_plural_quantity, 1))
    }

    @Test
    fun translationsFollowTheLocaleChainThenTheMainLanguage() = runBlocking<Unit> {
        val app = setUpAgainst(server)
        server.enqueue(server.manifest("en", ManifestLocale("en"), ManifestLocale("fr")))
        // The second placeholder is declared with order 2 and type int, so "{{count}}" must format
        // from the second argument as an integer. The literal "%" in "Okay 100%" must still come
        // out as a single percent sign after formatting.
        server.enqueue(
            MockResponse().setBody(
                """[{"key":"ok","values":[{"value":"Okay 100%"}]},
                {"key":"dialog_alert_title","values":[{"value":"{{name}} has {{count}} alerts"}],
                 "placeholders":[{"name":"name","order":1,"type":"string"},{"name":"count","order":2,"type":"int"}]}]""",
            ),
        )
        server.enqueue(payload("ok" to "D'accord"))
        DalbeVan.checkForUpdates()

        val context = app.dalbeVan()
        // Wrapping an already wrapped context returns the same instance rather than wrapping it
        // again.
        assertSame(context, context.dalbeVan())
        assertEquals("Okay 100%", context.getString(android.R.string.ok))
        assertEquals("Okay 100%", context.getText(android.R.string.ok).toString())
        // The arguments "Ann" and 3 fill the placeholders by their declared order: name is first
        // and count is second.
        assertEquals("Ann has 3 alerts", context.getString(android.R.string.dialog_alert_title, "Ann", 3))
        // Neither payload has a "cancel" key, so this lookup falls through to the bundled string.
        assertEquals(app.getString(android.R.string.cancel), context.getString(android.R.string.cancel))
        RuntimeEnvironment.setQualifiers("fr-rCA")
        // The manifest has no fr-CA entry, so the chain steps from fr-CA down to fr and finds the
        // fr payload.
        assertEquals("D'accord", app.dalbeVan().getString(android.R.string.ok))
        RuntimeEnvironment.setQualifiers("de")
        // The manifest has no de entry at all, so the lookup uses the main language, en.
        assertEquals("Okay 100%", app.dalbeVan().getString(android.R.string.ok))
    }

    @Test
    fun pluralsFollowTheSupplyingLocalesRulesAndTheOffset() = runBlocking<Unit> {
        val app = setUpAgainst(server)
        // The main language is ru. The en payload has offset 1 with forms one and other. The ru
        // payload has offset 0 with forms one, few, many and other.
        server.enqueue(server.manifest("ru", ManifestLocale("en"), ManifestLocale("ru")))
        server.enqueue(plural(1, "one", "other"))
        server.enqueue(plural(0, "one", "few", "many", "other"))
        DalbeVan.checkForUpdates()

        val id = R.plurals.dalbevan_internal_plural_quantity
        // Under the default English locale, quantity 2 minus offset 1 gives 1, which selects
        // "one". The format argument is still the raw 2, which gives "<2 one>".
        assertEquals("<2 one>", app.dalbeVan().resources.getQuantityString(id, 2, 2))
        // getQuantityText returns the pattern without formatting it. Quantity 3 minus offset 1
        // gives 2, which is "other" in English, so the "%1$d" stays in the text.
        assertEquals("<%1\$d other>", app.dalbeVan().resources.getQuantityText(id, 3).toString())
        RuntimeEnvironment.setQualifiers("de")
        // de falls back to the main language ru, so Russian rules apply with offset 0: 2 selects
        // "few" and 5 selects "many".
        assertEquals("<2 few>", app.dalbeVan().resources.getQuantityString(id, 2, 2))
        assertEquals("<5 many>", app.dalbeVan().resources.getQuantityString(id, 5, 5))
    }

    @Test
    fun pluralOffsetSaturates() {
        // The plural offset is subtracted from the quantity and the result is clamped to the Int
        // range. For example, 5 - 2 gives 3, Int.MIN_VALUE - Long.MAX_VALUE clamps to
        // Int.MIN_VALUE, and Int.MAX_VALUE - (-1) clamps to Int.MAX_VALUE. For 0 - Long.MIN_VALUE,
        // plain Long subtraction would wrap, yet the expected result is Int.MAX_VALUE.
        assertEquals(3, DalbeVan.adjustedPluralQuantity(5, 2))
        assertEquals(Int.MIN_VALUE, DalbeVan.adjustedPluralQuantity(Int.MIN_VALUE, Long.MAX_VALUE))
        assertEquals(Int.MAX_VALUE, DalbeVan.adjustedPluralQuantity(0, Long.MIN_VALUE))
        assertEquals(Int.MAX_VALUE, DalbeVan.adjustedPluralQuantity(Int.MAX_VALUE, -1))
    }

    /** A payload whose plural message puts text around the variant; each form is "{{n}} <selector>". */
    private fun plural(offset: Int, vararg selectors: String): MockResponse {
        // Each form is the n argument followed by a space and the selector's name, so the "one"
        // form formats as "%1$d one". The message wraps the variant in "<" and ">".
        val forms = selectors.joinToString(",") { """{"selector":"$it","parts":[{"arg":{"name":"n"}},{"text":" $it"}]}""" }
        return MockResponse().setBody(
            """[{"key":"dalbevan_internal_plural_quantity","placeholders":[{"name":"n","order":1,"type":"int"}],
            "values":[{"message":{"parts":[{"text":"<"},{"variant":{"variable":"n","offset":$offset,"forms":[$forms]}},{"text":">"}]}}]}]""",
        )
    }
}
