package com.zalbetro.tv

import java.io.OutputStream

/** One request as LanServer hands it to a route handler. */
class RouteContext(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: String,
    val out: OutputStream,
    val local: Boolean,
    val deviceAccess: Boolean,
    val parent: Boolean,
    val token: String?,
    val integration: IntegrationAuth.Scope?
)

/** Exact and prefix routes per method; exact routes win, then the first prefix registered. */
class Router {
    private val exact = HashMap<String, (RouteContext) -> Unit>()
    private val prefixes = ArrayList<Triple<String, String, (RouteContext) -> Unit>>()

    fun get(path: String, handler: (RouteContext) -> Unit) { exact["GET $path"] = handler }
    fun post(path: String, handler: (RouteContext) -> Unit) { exact["POST $path"] = handler }
    fun put(path: String, handler: (RouteContext) -> Unit) { exact["PUT $path"] = handler }
    fun delete(path: String, handler: (RouteContext) -> Unit) { exact["DELETE $path"] = handler }
    fun prefixGet(prefix: String, handler: (RouteContext) -> Unit) { prefixes += Triple("GET", prefix, handler) }
    fun prefixPost(prefix: String, handler: (RouteContext) -> Unit) { prefixes += Triple("POST", prefix, handler) }
    fun prefixDelete(prefix: String, handler: (RouteContext) -> Unit) { prefixes += Triple("DELETE", prefix, handler) }

    /** Runs the matching handler; false when no route matched. */
    fun dispatch(ctx: RouteContext): Boolean {
        val handler = exact["${ctx.method} ${ctx.path}"]
            ?: prefixes.firstOrNull { it.first == ctx.method && ctx.path.startsWith(it.second) }?.third
            ?: return false
        handler(ctx)
        return true
    }
}
