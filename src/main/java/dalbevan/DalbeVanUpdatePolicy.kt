/*
 * Update-check settings: a start-up check flag and a periodic interval in hours and days.
 */
package dalbevan

public data class DalbeVanUpdatePolicy(
  val checkOnStart: Boolean = true,
  val periodicIntervalInHours: Int = 0,
  val periodicIntervalInDays: Int = 1,
)
