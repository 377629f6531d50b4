/*
 * Default publisher that discards the remote locale tags it is handed.
 */
package dalbevan.internal

internal object NoOpLocaleConfigPublisher : LocaleConfigPublisher {
    override fun publishRemoteLocales(localeTags: Set<String>) = Unit
}
