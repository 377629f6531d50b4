/*
 * Tests how LocalePayloadJsonCodec decodes a JSON array of key records into content strings and
 * translations. It covers the conversion of placeholders into format specifiers, values that use
 * undeclared placeholders, plural messages, the null returned for malformed payloads, and the
 * merge of a delta onto a cached payload.
 */
package dalbevan.internal

import dalbevan.DalbeVanLogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalePayloadJsonCodecTest {
    private val logger = SdkLogger(DalbeVanLogLevel.Off)

    private fun decode(json: String) = LocalePayloadJsonCodec.decode(json, logger)

    /**
     * The placeholders are declared out of order, and one type is uppercase "INT". The expected
     * "%2$d" shows that the type is matched regardless of case and that positions follow "order".
     */
    private val placeholders = """"placeholders":[{"name":"n","order":2,"type":"INT"},{"name":"s","order":1,"type":"string"}]"""

    @Test
    fun placeholdersBecomePositionalSpecifiersAndPercentsAreDoubled() {
        val content = decode("""[{"key":"k",$placeholders,"values":[{"value":"{{s}} got {{n}} at 50%"}]}]""")!!.content
        // "{{s}}" has order 1 and becomes "%1$s", "{{n}}" has order 2 and becomes "%2$d", and the
        // literal "%" is doubled so that formatting prints it once.
        assertEquals(mapOf("k" to "%1\$s got %2\$d at 50%%"), content.strings)
    }

    @Test
    fun undeclaredPlaceholdersLeaveMainOutAndMarkVariationsUnavailable() {
        val translations = decode(
            """[{"key":"k",$placeholders,"values":[{"value":"{{x}}","variations":[
                {"variation":"v","value":"{{x}}"},{"variation":"w","value":"{{s}}"}]}]},
               {"key":"gone","values":[{"value":"{{x}}"}]}]""",
        )!!.content.translations
        // The main value uses the undeclared x, so main is null. Variation v also uses x and
        // becomes UnavailableTranslationContent. Variation w uses s and becomes plain "%1$s".
        assertEquals(
            LocalizedTranslation(null, mapOf("v" to UnavailableTranslationContent, "w" to PlainTranslationContent("%1\$s"))),
            translations["k"],
        )
        // A key whose only value uses an undeclared placeholder and has no variations is left out
        // entirely.
        assertFalse("gone" in translations)
    }

    @Test
    fun pluralFormsAreWrappedInTheTextAroundTheVariant() {
        // The uppercase selector "ONE" maps to PluralCategory.One. Each form is placed between the
        // text before the variant and the text after it. The offset of 1 is kept on the content.
        val content = decode(
            """[{"key":"p",$placeholders,"values":[{"message":{"parts":[{"text":"You have "},{"variant":{"variable":"n","offset":1,"forms":[
                {"selector":"ONE","parts":[{"arg":{"name":"n"}},{"text":" item"}]},
                {"selector":"other","parts":[{"arg":{"name":"n"}},{"text":" items"}]}]}},{"text":" left"}]}}]}]""",
        )!!.content
        assertEquals(
            PluralTranslationContent(
                mapOf(PluralCategory.One to "You have %2\$d item left", PluralCategory.Other to "You have %2\$d items left"),
                offset = 1,
            ),
            content.translations["p"]!!.main,
        )
    }

    @Test
    fun malformedPayloadsAreRejected() {
        // Each of these inputs decodes to null. In order: an object instead of an array, a
        // duplicate key, the same nested key under two groups, an empty placeholder name,
        // placeholder orders 1 and 3 with a gap, a variant on an undeclared variable, and an
        // uppercase variation name.
        val rejected = listOf(
            """{"key":"k"}""",
            """[{"key":"k","values":[{"value":"a"}]},{"key":"k","values":[{"value":"b"}]}]""",
            """[{"key":"g1","translationKeys":[{"key":"k","values":[]}]},{"key":"g2","translationKeys":[{"key":"k","values":[]}]}]""",
            """[{"key":"k","values":[{"value":"a {{}} b"}]}]""",
            """[{"key":"k","placeholders":[{"name":"a","order":1,"type":"string"},{"name":"b","order":3,"type":"string"}],"values":[{"value":"x"}]}]""",
            """[{"key":"p","values":[{"message":{"parts":[{"variant":{"variable":"n","forms":[{"selector":"one","parts":[{"text":"x"}]}]}}]}}]}]""",
            """[{"key":"k","values":[{"value":"a","variations":[{"variation":"Bad","value":"b"}]}]}]""",
        )
        for (json in rejected) assertNull(json, decode(json))
    }

    @Test
    fun mergeReplacesTopLevelRecordsWhateverTheOrder() {
        val cached = """[{"key":"b","values":[{"value":"B"}]},{"key":"a","values":[{"value":"A"}]}]"""
        val delta = """[{"key":"c","values":[{"value":"C"}]},{"key":"a","values":[{"value":"A2"}]}]"""
        // The delta replaces record a, adds record c and keeps b from the cache.
        val merged = LocalePayloadJsonCodec.merge(cached, delta, logger)!!
        assertEquals(mapOf("a" to "A2", "b" to "B", "c" to "C"), merged.content.strings)
        val whole = """[{"key":"c","values":[{"value":"C"}]},{"key":"b","values":[{"value":"B"}]},{"key":"a","values":[{"value":"A2"}]}]"""
        // The merged payload equals the one decoded from the combined records listed as c, b, a,
        // which differs from the record order of either input.
        assertEquals(decode(whole)!!.payload, merged.payload)
    }
}
