// Stand-in for androidx.core's ConfigurationCompat and LocaleListCompat, which are served only from
// Google's repository: just the members that LocaleTools calls, reading the platform LocaleList.
package androidx.core.os

import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

object ConfigurationCompat {
    @JvmStatic
    fun getLocales(configuration: Configuration): LocaleListCompat = LocaleListCompat(configuration.locales)
}

class LocaleListCompat internal constructor(private val locales: LocaleList) {
    /** The locale at index; LocaleList gives null when index is outside the list. */
    operator fun get(index: Int): Locale? = locales[index]
}
