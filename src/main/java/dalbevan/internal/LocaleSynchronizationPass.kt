/*
 * A synchronization pass either completes with its error messages or stops on one locale's stale
 * manifest.
 */
package dalbevan.internal

internal sealed interface LocaleSynchronizationPass {
    data class Completed(
        val errors: List<String>,
    ) : LocaleSynchronizationPass

    data class StaleManifest(
        val localeTag: String,
        val message: String,
    ) : LocaleSynchronizationPass
}
