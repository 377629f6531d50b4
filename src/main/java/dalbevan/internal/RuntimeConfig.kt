package dalbevan.internal

import kotlin.time.Duration
import dalbevan.DalbeVanUpdatePolicy
import dalbevan.DalbeVanVariant

/**
 * RuntimeConfigResolver.resolve builds this with a trimmed, non-empty otaPublishId.
 */
internal data class RuntimeConfig(
    val otaPublishId: String,
    val requestTimeout: Duration,
    val updatePolicy: DalbeVanUpdatePolicy,
    val initialVariant: DalbeVanVariant = DalbeVanVariant.Main
)
