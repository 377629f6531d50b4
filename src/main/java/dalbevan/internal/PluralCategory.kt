/*
 * Lists the plural categories by their lowercase keyword; fromSelector lowercases its input with
 * the root locale, so "Few" gives Few and an unknown word gives null.
 */
package dalbevan.internal

import java.util.Locale

internal enum class PluralCategory(val selector: String) {
  Zero("zero"),
  One("one"),
  Two("two"),
  Few("few"),
  Many("many"),
  Other("other");

  companion object {
    fun fromSelector(rawSelector: String): PluralCategory? {
      val selector = rawSelector.lowercase(Locale.ROOT)
      return entries.firstOrNull { it.selector == selector }
    }
  }
}
