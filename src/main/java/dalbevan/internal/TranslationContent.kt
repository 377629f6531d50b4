/*
 * Sealed marker without members, so implementers must share this module and package.
 */
package dalbevan.internal

internal sealed interface TranslationContent
