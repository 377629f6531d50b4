/*
 * Picks the plural category for a quantity by letting Android choose a form of an internal plurals
 * resource and reading that text as a category keyword; an unrecognized keyword throws
 * IllegalStateException.
 */
package dalbevan.internal

import android.content.res.Resources
import dalbevan.android.core.R

internal object PluralQuantitySelector {
  fun select(resources: Resources, quantity: Int): PluralCategory {
    val selector = resources.getQuantityString(R.plurals.dalbevan_internal_plural_quantity, quantity)
    return PluralCategory.fromSelector(selector)
      ?: error("Android returned unsupported plural selector \"$selector\".")
  }
}
