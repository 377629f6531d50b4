/*
 * Verbosity levels that the Android log sink maps to Log priorities.
 */
package dalbevan

public enum class DalbeVanLogLevel {
  Off,
  Error,
  Info,
  Verbose,
}
