package dalbevan.internal

/**
 * A fun interface, so a lambda over the tag set can implement it.
 */
internal fun interface LocaleConfigPublisher {
    fun publishRemoteLocales(localeTags: Set<String>)
}
