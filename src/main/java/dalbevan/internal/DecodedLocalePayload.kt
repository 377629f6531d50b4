/*
 * Holds decoded locale content together with its payload string.
 */
package dalbevan.internal

internal data class DecodedLocalePayload(
    val content: LocaleContent,
    val payload: String
)
