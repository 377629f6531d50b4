/*
 * Sends text and string lookups for string and plurals resource IDs to OtaStringResolver, and
 * leaves every other ID to the base resources. The type check is cached per ID in concurrent maps,
 * so the base type name is looked up only once per ID. The context is fetched through the provider
 * on each call instead of being stored.
 */
package dalbevan.internal

import android.content.Context
import android.content.res.Resources

import java.util.concurrent.ConcurrentHashMap

internal class XmlLocalizationResources(
    private val baseResources: Resources,
    private val contextProvider: () -> Context,
) : Resources(baseResources.assets, baseResources.displayMetrics, baseResources.configuration) {

    private val isStringIdCache = ConcurrentHashMap<Int, Boolean>()
    private val isPluralsIdCache = ConcurrentHashMap<Int, Boolean>()

    /**
     * If the resolver returns null, the bundled text is used instead.
     */
    override fun getText(id: Int): CharSequence {
        if (!isStringResource(id)) return baseResources.getText(id)
        return OtaStringResolver.resolveText(contextProvider(), baseResources, id)
            ?: baseResources.getText(id)
    }

    /**
     * Any exception from getText yields def when def is non-null; otherwise the exception is
     * rethrown.
     */
    override fun getText(id: Int, def: CharSequence?): CharSequence =
        runCatching { getText(id) }.getOrElse { def ?: throw it }

    override fun getString(id: Int): String {
        if (!isStringResource(id)) return baseResources.getString(id)
        return OtaStringResolver.resolveString(contextProvider(), baseResources, id, emptyArray())
    }

    override fun getString(id: Int, vararg formatArgs: Any?): String {
        if (!isStringResource(id)) return baseResources.getString(id, *formatArgs)
        return OtaStringResolver.resolveString(contextProvider(), baseResources, id, formatArgs)
    }

    /**
     * Routes through getQuantityString, so the result is always a plain String.
     */
    override fun getQuantityText(id: Int, quantity: Int): CharSequence =
        getQuantityString(id, quantity)

    override fun getQuantityString(id: Int, quantity: Int): String {
        if (!isPluralsResource(id)) return baseResources.getQuantityString(id, quantity)
        return OtaStringResolver.resolveQuantityString(contextProvider(), baseResources, id, quantity, emptyArray())
    }

    override fun getQuantityString(id: Int, quantity: Int, vararg formatArgs: Any?): String {
        if (!isPluralsResource(id)) return baseResources.getQuantityString(id, quantity, *formatArgs)
        return OtaStringResolver.resolveQuantityString(contextProvider(), baseResources, id, quantity, formatArgs)
    }

    private fun isStringResource(id: Int): Boolean =
        isStringIdCache.getOrPut(id) {
            // An ID that the base resources cannot name counts as not a string, and that false
            // result is cached as well.
            runCatching { baseResources.getResourceTypeName(id) }.getOrNull() == "string"
        }

    private fun isPluralsResource(id: Int): Boolean =
        isPluralsIdCache.getOrPut(id) {
            runCatching { baseResources.getResourceTypeName(id) }.getOrNull() == "plurals"
        }
}
