/*
 * Wraps a context so that resource lookups and inflated layouts go through
 * XmlLocalizationResources, while theme handling stays on the base context. The original resources
 * are captured once and handed to the localizing resources, which reach this wrapper through a
 * provider. The layout inflater is cloned into this wrapper, so views it inflates see the
 * overridden resources.
 */
package dalbevan.internal

import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.view.ContextThemeWrapper
import android.view.LayoutInflater

import kotlin.LazyThreadSafetyMode

internal class XmlLocalizationContextWrapper(base: Context) : ContextThemeWrapper(base, 0) {

    /**
     * Calls super rather than this class's getResources, which reaches the unwrapped resources
     * without recursing.
     */
    internal val baseResources: Resources by lazy(LazyThreadSafetyMode.NONE) {
        super.getResources()
    }

    private val localizedResources: XmlLocalizationResources by lazy(LazyThreadSafetyMode.NONE) {
        XmlLocalizationResources(baseResources = baseResources, contextProvider = { this })
    }

    private var localizedInflater: LayoutInflater? = null

    override fun getResources(): Resources = localizedResources

    override fun getAssets(): AssetManager = resources.assets

    override fun getTheme(): Resources.Theme? = baseContext.theme

    override fun setTheme(resid: Int) {
        baseContext.setTheme(resid)
    }

    override fun getSystemService(name: String): Any? {
        if (Context.LAYOUT_INFLATER_SERVICE == name) {
            localizedInflater?.let { return it }
            val baseInflater = baseContext.getSystemService(name) as? LayoutInflater ?: return null
            return baseInflater.cloneInContext(this).also { localizedInflater = it }
        }
        return super.getSystemService(name)
    }
}
