/*
 * Supplies the set of locale tags whose deletion is still pending.
 */
package dalbevan.internal

internal interface CacheQuarantineState {
    fun pendingLocaleDeletionTags(): Set<String>
}
