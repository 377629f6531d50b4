package dalbevan.internal

/** Marks a translation resource as unavailable in a locale; resolution falls through to the next locale. */
internal data object UnavailableTranslationContent : TranslationContent
