/*
 * Outcome of an update run: its status, the locales it changed, and an optional error message.
 */
package dalbevan

public data class DalbeVanUpdateResult(
  val status: DalbeVanUpdateStatus,
  val updatedLocales: Set<String> = emptySet(),
  public val errorMessage: String? = null,
) {
  public enum class DalbeVanUpdateStatus {
    Updated,
    NoChange,
    Failed,
  }
}
