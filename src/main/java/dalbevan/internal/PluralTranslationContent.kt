/*
 * Holds a plural translation's text for each category, plus a numeric offset that defaults to
 * zero.
 */
package dalbevan.internal

internal data class PluralTranslationContent(
  val forms: Map<PluralCategory, String>,
  val offset: Long = 0,
) : TranslationContent
