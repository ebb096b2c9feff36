package com.zalbetro.tv

object WatchWhitelist {
    fun normalize(values: List<String>): List<String> = values
}
