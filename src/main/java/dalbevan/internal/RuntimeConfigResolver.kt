/*
 * Validates setup arguments and builds a RuntimeConfig, failing fast with IllegalArgumentException
 * on the first bad value.
 */
package dalbevan.internal

import kotlin.time.Duration
import dalbevan.DalbeVanUpdatePolicy
import dalbevan.DalbeVanVariant

internal object RuntimeConfigResolver {
    fun resolve(
        setupOtaPublishId: String,
        updatePolicy: DalbeVanUpdatePolicy,
        requestTimeout: Duration,
        setupVariant: DalbeVanVariant = DalbeVanVariant.Main
    ): RuntimeConfig {
        // Trimming first means a blank id such as "  " is rejected, and the stored id never
        // carries surrounding whitespace.
        val resolvedOtaPublishId = setupOtaPublishId.trim()

        if (resolvedOtaPublishId.isEmpty()) {
            throw IllegalArgumentException(
                "Missing otaPublishId. Pass a non-empty otaPublishId to DalbeVan.setup(...)."
            )
        }

        // Zero is allowed for both interval fields; the checks run in order, so with hours -1 and
        // days -2 only the hours error is reported.
        if (updatePolicy.periodicIntervalInHours < 0) {
            throw IllegalArgumentException(
                "Invalid periodicIntervalInHours. Pass a value greater than or equal to 0 to DalbeVanUpdatePolicy(...)."
            )
        }

        if (updatePolicy.periodicIntervalInDays < 0) {
            throw IllegalArgumentException(
                "Invalid periodicIntervalInDays. Pass a value greater than or equal to 0 to DalbeVanUpdatePolicy(...)."
            )
        }

        return RuntimeConfig(
            otaPublishId = resolvedOtaPublishId,
            requestTimeout = requestTimeout,
            updatePolicy = updatePolicy,
            initialVariant = setupVariant
        )
    }
}
