package dalbevan.internal

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources

/** Returns the resources beneath any [XmlLocalizationContextWrapper] in the chain, or this context's own resources. */
internal fun Context.bundledResources(): Resources {
    var current: Context = this
    // Stops at the first localizing wrapper so callers get the unlocalized resources beneath it.
    while (current is ContextWrapper) {
        if (current is XmlLocalizationContextWrapper) return current.baseResources
        current = current.baseContext
    }
    return resources
}
