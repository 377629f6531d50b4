/*
 * Pairs a parsed manifest payload with its cached manifest record.
 */
package dalbevan.internal

import dalbevan.DalbeVanCachedManifest

internal data class UsableManifest(
    val payload: ManifestPayload,
    val cachedManifest: DalbeVanCachedManifest,
)
