/*
 * Maps stored language codes to picker entries, and every lookup runs the code through normalize
 * first. As a result, null or unlisted codes resolve to English, and the first and indexOfFirst
 * lookups always find an entry. The list order is also the picker order.
 */
package com.bratevel.rjb6angle

import java.util.Locale

/**
 * The languages the app's UI can be switched to, with lookup helpers for the
 * language picker. Unknown codes fall back to [DEFAULT_CODE].
 */
object UiLanguage {

    /** One selectable entry of the language picker. [flag] is prefixed to
     *  [displayName] in the picker and is empty for Klingon. */
    data class Language(val code: String, val displayName: String, val flag: String)

    /** Code of the Klingon entry. */
    const val KLINGON_CODE = "tlh"

    const val DEFAULT_CODE = "en"
    val LANGUAGES = listOf(
        Language("en", "English", "🇺🇸"),
        Language("de", "Deutsch", "🇩🇪"),
        Language("fr", "Français", "🇫🇷"),
        Language("pl", "Polski", "🇵🇱"),
        Language("es", "Español", "🇪🇸"),
        Language("ko", "한국어", "🇰🇷"),
        Language(KLINGON_CODE, "tlhIngan Hol (Klingon)", ""),
    )

    /**
     * The non-null assertion holds because null never equals a listed code. For example, "xx" or
     * null both give "en".
     */
    fun normalize(code: String?): String =
        if (LANGUAGES.any { it.code == code }) code!! else DEFAULT_CODE

    fun language(code: String?): Language =
        LANGUAGES.first { it.code == normalize(code) }

    /**
     * Gives the picker position and is never -1, because a normalized code is always in the list.
     */
    fun indexOf(code: String?): Int =
        LANGUAGES.indexOfFirst { it.code == normalize(code) }

    /** True when [code] normalizes to [KLINGON_CODE]. */
    fun isKlingon(code: String?): Boolean = normalize(code) == KLINGON_CODE

    /** The JVM locale for the normalized [code]. */
    fun locale(code: String?): Locale = Locale(normalize(code))

    /** The picker row label: flag and name, or the bare name when there is no flag. */
    fun rowLabel(code: String?): String =
        language(code).let { if (it.flag.isEmpty()) it.displayName else "${it.flag} ${it.displayName}" }
}
