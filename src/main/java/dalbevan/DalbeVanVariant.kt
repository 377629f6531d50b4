/*
 * Identifies a variant, either the shared Main instance or one built from a validated slug.
 * Equality and hashing use only the persisted string: "Main" for Main, the slug itself otherwise.
 * fromPersistedValue turns a stored string back into a variant.
 */
package dalbevan

public class DalbeVanVariant private constructor(
  internal val persistedValue: String,
  public val slug: String?,
) {
  public val isMain: Boolean
    get() = slug == null

  override fun equals(other: Any?): Boolean {
    return other is DalbeVanVariant && persistedValue == other.persistedValue
  }

  override fun hashCode(): Int {
    return persistedValue.hashCode()
  }

  override fun toString(): String {
    return slug ?: "Main"
  }

  public companion object {
    @JvmField
    public val Main: DalbeVanVariant = DalbeVanVariant(MainPersistedValue, null)

    /**
     * This starts with an uppercase letter, which SlugPattern rejects, so no slug variant can
     * collide with Main.
     */
    private const val MainPersistedValue = "Main"
    private const val MaxSlugBytes = 64
    private val SlugPattern = Regex("^[a-z][a-z0-9_-]*$")

    @JvmStatic
    public fun fromSlug(slug: String): DalbeVanVariant {
      require(SlugPattern.matches(slug)) {
        "Variant slug must match ^[a-z][a-z0-9_-]*\$."
      }

      // The pattern allows only ASCII, so the byte count equals the length: a 65-letter slug
      // fails.
      require(slug.toByteArray(Charsets.UTF_8).size <= MaxSlugBytes) {
        "Variant slug must contain at most $MaxSlugBytes bytes."
      }

      return DalbeVanVariant(slug, slug)
    }

    /**
     * "Main" returns the shared instance, while null or an invalid slug yields null instead of
     * throwing.
     */
    internal fun fromPersistedValue(value: String?): DalbeVanVariant? {
      return when (value) {
        MainPersistedValue -> Main
        null -> null
        else -> runCatching { fromSlug(value) }.getOrNull()
      }
    }
  }
}
