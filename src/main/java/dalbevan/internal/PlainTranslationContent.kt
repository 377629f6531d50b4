package dalbevan.internal

/**
 * A plain string; value is a compiled format pattern.
 */
internal data class PlainTranslationContent(
  val value: String,
) : TranslationContent
