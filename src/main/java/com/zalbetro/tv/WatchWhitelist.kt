package com.zalbetro.tv

/** 锁定时仍可使用的应用包名清单。 */
object WatchWhitelist {
    const val MAX_ITEMS = 100
    private val PACKAGE = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

    /** 去掉首尾空白、空项、重复项和不合法的包名，最多保留 MAX_ITEMS 个。 */
    fun normalize(values: List<String>): List<String> = values.asSequence()
        .map { it.trim() }
        .filter { it.length <= 255 && PACKAGE.matches(it) }
        .distinct()
        .take(MAX_ITEMS)
        .toList()
}
