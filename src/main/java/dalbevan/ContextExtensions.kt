/*
 * Wraps a context in XmlLocalizationContextWrapper unless its ContextWrapper chain already
 * contains one, walking baseContext links so wrapping never stacks.
 */
package dalbevan

import android.content.Context
import android.content.ContextWrapper
import dalbevan.internal.XmlLocalizationContextWrapper

fun Context.dalbeVan(): Context {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is XmlLocalizationContextWrapper) {
            return this
        }
        current = current.baseContext
    }
    return XmlLocalizationContextWrapper(this)
}
