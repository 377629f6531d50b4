/*
 * Tests how TranslationRepository resolves keys: plain lookups walk the locale's fallback chain
 * and then an optional main language, while plural lookups fall back to the Other category and
 * then to the next locale.
 */
package dalbevan.internal

import dalbevan.DalbeVanVariant
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranslationRepositoryTest {
    private val repository = TranslationRepository()

    @Test
    fun lookupWalksTheLocaleChainThenTheMainLanguage() {
        val taiwan = Locale.forLanguageTag("zh-Hant-TW")
        assertEquals(listOf("zh-Hant-TW", "zh-TW", "zh-Hant", "zh"), LocaleTools.fallbackChain(taiwan))
        assertEquals("en-US", LocaleTools.normalizeTag(" en_us "))
        assertEquals("zh-Hant", LocaleTools.normalizeTag("ZH-hant"))
        assertEquals("und", LocaleTools.normalizeTag("und"))

        repository.put("zh_hant", LocaleContent(mapOf("a" to "hant"), emptyMap()))
        repository.put("zh-TW", LocaleContent(mapOf("a" to "tw"), emptyMap()))
        repository.put("en", LocaleContent(mapOf("a" to "en", "b" to "en b"), emptyMap()))
        // zh-TW comes before zh-Hant in the chain, so "tw" wins over "hant".
        assertEquals("tw", repository.lookup(taiwan, "a", "en"))
        // "b" exists only in the main language, so the result reports English as its locale.
        assertEquals(ResolvedTranslation("en b", Locale.ENGLISH), repository.resolve(taiwan, "b", "en"))
        // Without a main language, no chain entry holds "b".
        assertNull(repository.lookup(taiwan, "b"))
        assertNull(repository.lookup(taiwan, "c", "en"))
    }

    @Test
    fun pluralsFallBackToOtherThenToTheNextLocale() {
        repository.put("de", LocaleContent(mapOf("gone" to "text"), mapOf("p" to mapOf(PluralCategory.Other to "de other"))))
        repository.put(
            "en",
            LocaleContent(mapOf(
                "p" to LocalizedTranslation(null, mapOf("v" to UnavailableTranslationContent)),
                "q" to LocalizedTranslation(PluralTranslationContent(mapOf(PluralCategory.One to "en one")), emptyMap()),
            )),
        )
        // Few is defined nowhere, which forces the fallback to Other.
        val selector = { _: Locale, _: Long -> PluralCategory.Few }
        assertEquals("de other", repository.resolvePlural(Locale.GERMAN, "p", "en", quantitySelector = selector)!!.value)
        val variant = DalbeVanVariant.fromSlug("v")
        // The English entry for variant v is unavailable, so resolution moves on to German.
        assertEquals(Locale.GERMAN, repository.resolvePlural(Locale.ENGLISH, "p", "de", variant, selector)!!.locale)
        // English "q" has only One and German has no "q", so nothing resolves.
        assertNull(repository.resolvePlural(Locale.ENGLISH, "q", "de", quantitySelector = selector))
        // A plain string is returned when the key has no plural forms.
        assertEquals("text", repository.resolvePlural(Locale.GERMAN, "gone", quantitySelector = selector)!!.value)
    }
}
