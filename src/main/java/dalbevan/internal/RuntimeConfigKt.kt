@file:JvmName("RuntimeConfigKt")

package dalbevan.internal

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Parsed once when the file class loads; toHttpUrl throws if this literal is malformed.
 */
@Suppress("TopLevelPropertyNaming")
private val FixedManifestUrl = "https://translations.example/api/sdk/translations/manifest".toHttpUrl()

internal fun getFixedManifestUrl(): HttpUrl = FixedManifestUrl
