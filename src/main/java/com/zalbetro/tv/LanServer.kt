/*
 * Runs a small HTTP/1.1 server for the TV app. It accepts sockets on a background thread and hands
 * each connection to a pool of four threads. `handle` parses the request and works out who the
 * caller is: a loopback client with the device token, a parent with an admin session or key, or an
 * integration token with read/control scopes. It then caps the body size for that caller. `route`
 * applies per-route permissions and dispatches to the handlers that `registerRoutes` installed on
 * the `Router`. Unmatched GETs fall back to bundled web assets, and every response is written once
 * by `reply`, which closes the connection.
 */
package com.zalbetro.tv

import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * `port` is the preferred listening port; if it cannot be bound, `start` tries 8090 instead.
 * `store` backs most API handlers and `assets` supplies the static web pages.
 */
class LanServer(
    private val context: Context,
    private val store: LocalStore,
    private val assets: AssetManager,
    private val port: Int = 8099
) {
    /**
     * Volatile because `start` and `stop` write it on the caller's thread while the accept loop
     * reads it on its own thread.
     */
    @Volatile private var running = false
    /**
     * Holds the listener from the most recent successful `tryBind`. The accept loop and `stop`
     * both use it.
     */
    private var socket: ServerSocket? = null
    /**
     * At most four requests are handled at once. Further accepted sockets wait in the executor's
     * queue while their read timeout is not yet running.
     */
    private val pool = Executors.newFixedThreadPool(4)
    /**
     * Routes are registered once while the object is being constructed. Later requests only look
     * them up.
     */
    private val router = Router().also { registerRoutes(it) }

    /**
     * Starts as the requested port and becomes the port actually bound. `/api/hello` and
     * `/api/device` report it to clients.
     */
    var boundPort = port
        private set

    // Gzip-compressed static assets, keyed by asset path.
    private val gzipCache = ConcurrentHashMap<String, ByteArray>()

    // Static assets are versioned by the app's last update time.
    private val etag: String = run {
        // `lastUpdateTime` changes whenever the package is reinstalled or updated, so every cached
        // asset gets a new tag. If the lookup fails, 0 is used and the tag then depends only on
        // the version code. For example, version code 12 with update time 5000 yields the quoted
        // tag "12-5000", with the quotes included as HTTP entity tags require.
        val updated = try {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        } catch (_: Exception) {
            0L
        }
        "\"${BuildConfig.VERSION_CODE}-$updated\""
    }

    /**
     * Calling `start` again while running does nothing. If neither port can be bound, it returns
     * silently with `running` still false and no thread started. The accept thread is a daemon, so
     * it does not keep the process alive by itself.
     */
    fun start() {
        if (running) return
        // If the preferred port is already 8090, the fallback simply retries the same port.
        boundPort = tryBind(port) ?: tryBind(8090) ?: return
        running = true
        Thread {
            while (running) {
                try {
                    // `accept` blocks until a client connects. After `stop` closes the socket it
                    // throws, and because `running` is already false the loop exits. Other
                    // failures pause 50 ms so a persistent error does not spin the CPU.
                    val client = socket!!.accept()
                    pool.execute { handle(client) }
                } catch (_: Exception) {
                    if (running) Thread.sleep(50)
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * The flag is cleared before closing the socket so the accept thread treats the resulting
     * exception as shutdown rather than as an error to retry. `shutdownNow` interrupts requests
     * still being handled.
     */
    fun stop() {
        running = false
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        pool.shutdownNow()
    }

    /**
     * Binds on all interfaces. On success it stores the listener in `socket` and returns the port;
     * on any bind failure it returns null so `start` can try the next candidate.
     */
    private fun tryBind(p: Int): Int? = try {
        socket = ServerSocket(p)
        p
    } catch (_: Exception) {
        null
    }

    /**
     * Every connection carries exactly one request: `use` always closes the socket. The 8-second
     * read timeout frees a pool thread when a client stalls mid-request. Any exception, including
     * a too-long header line or a timeout, is swallowed, so the client just sees the connection
     * close without a response.
     */
    private fun handle(client: Socket) {
        client.use {
            try {
                it.soTimeout = 8000
                val input = BufferedInputStream(it.getInputStream())
                // The request line is split on single spaces, for example "GET
                // /api/questions?subject=math HTTP/1.1". The target "/api/questions?subject=math"
                // becomes path "/api/questions" and query "subject=math". A target without '?'
                // gives an empty query.
                val requestLine = readLine(input) ?: return
                val parts = requestLine.split(" ")
                if (parts.size < 2) return
                // Uppercased so a method sent in lowercase still matches the route tables.
                val method = parts[0].uppercase()
                val path = parts[1].substringBefore('?')
                val query = parts[1].substringAfter('?', "")
                val headers = HashMap<String, String>()
                // Reading stops at the blank line that ends the headers, or at end of stream.
                // Header names are trimmed and lowercased, so every lookup below uses lowercase
                // keys. A repeated header keeps its last value, and lines with no colon, or with
                // the colon first, are ignored.
                while (true) {
                    val line = readLine(input) ?: break
                    if (line.isEmpty()) break
                    // With 100 headers already stored, the next non-blank line produces a 400 and
                    // the request is dropped.
                    if (headers.size >= 100) {
                        reply(it.getOutputStream(), 400, "text/plain", "Too many headers".toByteArray())
                        return
                    }
                    val idx = line.indexOf(':')
                    if (idx > 0) headers[line.substring(0, idx).trim().lowercase()] = line.substring(idx + 1).trim()
                }
                val out = it.getOutputStream()
                val corsOrigin = headers["origin"]
                // CORS preflight is answered with 204 before any authentication, since browsers
                // send it without credentials. `reply` adds the allow headers when the origin
                // qualifies.
                if (method == "OPTIONS") {
                    reply(out, 204, null, null, origin = corsOrigin)
                    return
                }
                val contentLengthHeader = headers["content-length"]
                // A missing header means no body (0). A present but non-numeric value maps to -1.
                // Both that and an explicit negative such as "-5" are rejected with 400 on the
                // next line.
                val contentLength = contentLengthHeader?.toLongOrNull() ?: if (contentLengthHeader == null) 0L else -1L
                if (contentLength < 0) {
                    json(out, 400, err("bad_request").put("message", "Content-Length 格式错误"), corsOrigin)
                    return
                }
                // This first check uses the largest limit of all callers, so oversized requests
                // are refused before any token verification work.
                if (contentLength > MAX_PARENT_BODY) {
                    json(out, 413, err("payload_too_large").put("message", "请求内容过大"), corsOrigin)
                    return
                }
                // Callers are authorized before the body is read; the allowed body size depends on the caller.
                val local = it.inetAddress?.isLoopbackAddress == true
                // Device status needs both a loopback peer and a matching `X-Device-Token`. A LAN
                // client that sends the correct token is still not a device request.
                val deviceRequest = local && headers["x-device-token"] == AdminAuth.deviceToken
                // `removePrefix` leaves the value unchanged when "Bearer " is absent, so a bare
                // `Authorization` value is used as is. `X-Admin-Token` is consulted only when
                // `Authorization` is missing.
                val bearer = headers["authorization"]?.removePrefix("Bearer ") ?: headers["x-admin-token"]
                // `&&` binds tighter than `||`. Public routes are therefore `/api/hello` with any
                // method, `/api/auth` with POST only, and GET of anything under `/api/media/`.
                val publicRoute = path == "/api/hello" || path == "/api/auth" && method == "POST" ||
                    method == "GET" && path.startsWith("/api/media/")
                // Paths outside `/api/`, meaning the static pages, need no credentials and get the
                // smallest body limit.
                val protectedApi = path.startsWith("/api/") && !publicRoute
                val scope: IntegrationAuth.Scope?
                val parent: Boolean
                if (protectedApi) {
                    val adminKey = headers["x-admin-key"]
                    // Only bearer values with the `sotv_` prefix are offered to `IntegrationAuth`;
                    // admin session tokens go to `AdminAuth` instead.
                    val integrationToken = bearer?.takeIf { candidate -> candidate.startsWith("sotv_") }
                    scope = IntegrationAuth.verify(context, integrationToken)
                    // Budget is consumed for every request carrying a valid integration token that
                    // is not a device request, even when the caller also proves parent access. An
                    // exhausted budget yields 429 before parent credentials are checked.
                    if (scope != null && !deviceRequest && !IntegrationAuth.takeBudget()) {
                        json(out, 429, err("too_many_requests").put("message", "请求太频繁，请稍后再试"), corsOrigin)
                        return
                    }
                    // Parent access comes from either a valid admin session in the bearer value or
                    // an `X-Admin-Key` that `AdminAuth.verify` accepts.
                    parent = AdminAuth.valid(bearer) || adminKey != null && AdminAuth.verify(context, adminKey)
                    // A protected route needs at least one of the three kinds of access, otherwise
                    // 401.
                    if (!deviceRequest && !parent && scope == null) {
                        json(out, 401, err("unauthorized"), corsOrigin)
                        return
                    }
                } else {
                    scope = null
                    parent = false
                }
                // Limits, checked in this order: 4 KiB for unprotected paths, 24,000,000 bytes for
                // parents, 3,000,000 for device requests, and 64 KiB for integration-only callers.
                // A loopback device request that also carries parent credentials gets the parent
                // limit. For example, a device-only POST of 5,000,000 bytes is rejected with 413.
                val maxLength = if (!protectedApi) MAX_UNAUTH_BODY
                else if (parent) MAX_PARENT_BODY
                else if (deviceRequest) MAX_DEVICE_BODY
                else MAX_INTEGRATION_BODY
                if (contentLength > maxLength) {
                    json(out, 413, err("payload_too_large").put("message", "请求内容过大"), corsOrigin)
                    return
                }
                // The length fits in an `Int` because the largest limit is 24,000,000. If the
                // stream ends early, `readBody` returns only the bytes that arrived.
                val body = if (contentLength > 0) readBody(input, contentLength.toInt()) else ""
                route(method, path, query, headers, body, out, local, deviceRequest, parent, bearer, scope)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Called with credentials already classified by `handle`. It decodes the query string, serves
     * login, applies per-route permission rules, then dispatches to the router. Anything unmatched
     * becomes a 405 for non-GET requests or a static asset for GET.
     */
    private fun route(
        method: String,
        path: String,
        query: String,
        headers: Map<String, String>,
        body: String,
        out: OutputStream,
        local: Boolean,
        deviceAccess: Boolean,
        parent: Boolean,
        token: String?,
        integration: IntegrationAuth.Scope?
    ) {
        val corsOrigin = headers["origin"]
        // Pairs split on '&', then on the first '='. A key without '=' gets an empty value, and a
        // repeated key keeps its last value. `URLDecoder` also turns '+' into a space. For
        // example, "a=1&b" yields a→"1" and b→"". A malformed percent escape throws
        // `IllegalArgumentException`, which becomes a 400.
        val queryParams = try {
            if (query.isEmpty()) {
                emptyMap()
            } else {
                query.split("&").associate {
                    val kv = it.split("=", limit = 2)
                    URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
                }
            }
        } catch (_: IllegalArgumentException) {
            return json(
                out,
                400,
                err("bad_request").put("message", "请求参数格式错误"),
                corsOrigin
            )
        }

        // Login bypasses the router. A body that is not valid JSON is treated as an empty object,
        // so the login attempt proceeds with an empty passphrase. The reported `expiresIn` is in
        // seconds: 2592000 is 30 days with `remember`, and 43200 is 12 hours without it.
        if (path == "/api/auth" && method == "POST") {
            val input = try {
                JSONObject(body)
            } catch (_: Exception) {
                JSONObject()
            }
            val remember = input.optBoolean("remember")
            val token =
                AdminAuth.login(context, input.optString("passphrase"), remember)
            if (token == null) {
                json(out, 401, err("管理密码错误，连续错误 5 次后需等待一分钟"), corsOrigin)
            } else {
                json(
                    out,
                    200,
                    JSONObject().put("token", token).put("expiresIn", if (remember) 2592000 else 43200),
                    corsOrigin
                )
            }
            return
        }

        // `/api/auth` is left out here because it has already returned above. The remaining public
        // routes skip every check in this block.
        val publicApi = path == "/api/hello" || method == "GET" && path.startsWith("/api/media/")
        if (path.startsWith("/api/") && !publicApi) {
            // The same 401 rule as in `handle`, applied again so `route` enforces it on its own
            // inputs.
            if (!deviceAccess && !parent && integration == null) {
                return json(out, 401, err("unauthorized"), corsOrigin)
            }
            // An integration-only caller may reach just five method/path pairs. Each maps to the
            // scope it needs, and any other protected route gets a 403 asking for parent login.
            if (integration != null && !deviceAccess && !parent) {
                val needed = when {
                    path == "/api/state" && method == "GET" -> "read"
                    path == "/api/device" && method == "GET" -> "read"
                    path == "/api/coverage" && method == "GET" -> "read"
                    path == "/api/analytics" && method == "GET" -> "read"
                    path == "/api/remote" && method == "POST" -> "control"
                    else -> null
                } ?: return json(
                    out, 403,
                    err("forbidden").put("message", "这个接口需要家长登录"), corsOrigin
                )
                // GET routes in the allowlist need the read scope and POST `/api/remote` needs the
                // control scope. A token lacking the required flag gets 403.
                if (
                    needed == "read" && !integration.read ||
                    needed == "control" && !integration.control
                ) {
                    return json(
                        out, 403,
                        err("forbidden").put("message", "集成令牌没有这个权限"),
                        corsOrigin
                    )
                }
            }
            // A caller whose only credential is the device token is restricted to
            // `isDeviceRouteAllowed`. Adding parent or integration credentials lifts this
            // restriction.
            if (deviceAccess && !parent && integration == null && !isDeviceRouteAllowed(method, path)) {
                return json(out, 403, err("forbidden"), corsOrigin)
            }
        }

        // Only the method and path are logged, never the query or body.
        if (method != "GET") Diag.info("HTTP", "$method $path")

        val ctx = RouteContext(
            method, path, queryParams, headers, body, out, local, deviceAccess, parent, token, integration
        )
        // `dispatch` returns true when a handler matched. Exceptions thrown inside handlers, such
        // as missing JSON keys, parse errors or failed `require` checks, turn into a 400 carrying
        // the exception message.
        try {
            if (router.dispatch(ctx)) return
        } catch (e: Exception) {
            Diag.error("HTTP", "$method $path failed", e)
            json(out, 400, err("bad_request").put("message", e.message ?: "请求格式错误"), corsOrigin)
            return
        }
        // Any unmatched GET, including one under `/api/` that passed the checks above, continues
        // to `serveStatic` and receives a page.
        if (method != "GET") return json(out, 405, err("method_not_allowed"), corsOrigin)
        // A plain substring test: any `Accept-Encoding` mentioning "gzip" enables compression, and
        // quality values are not parsed.
        val acceptEncoding = headers["accept-encoding"]
        serveStatic(
            path, out, acceptEncoding?.contains("gzip") == true,
            headers["if-none-match"], local, corsOrigin
        )
    }

    /**
     * Each handler receives a `RouteContext` built by `route` after the authorization gate.
     * Handlers write exactly one response through `json` or `reply`. Thrown exceptions are
     * answered by `route` with a 400, so handlers often rely on `getString`, `getJSONArray` and
     * `require` to reject bad input.
     */
    private fun registerRoutes(r: Router) {
        // Public discovery endpoint. `needsToken` and `passwordRequired` are always reported as
        // true.
        r.get("/api/hello") { ctx ->
            json(ctx, 200, JSONObject()
                .put("app", "ZalbeTro")
                .put("version", BuildConfig.VERSION_NAME)
                .put("name", Prefs.deviceName(context))
                .put("ip", localIp() ?: "")
                .put("port", boundPort)
                .put("questions", store.countQuestions())
                .put("needsToken", true)
                .put("passwordRequired", true))
        }
        // Public and cached for a year. The ETag is the quoted file name, so a name stands for
        // fixed content: "a1.png" gets the tag "\"a1.png\"". A 304 is sent only when the name
        // passes `isValidName`, the client tag matches exactly and the file exists. `readMedia`
        // returns bytes first and content type second, or null for a 404.
        r.prefixGet("/api/media/") { ctx ->
            val name = ctx.path.removePrefix("/api/media/")
            val etag = "\"$name\""
            if (MediaStore.isValidName(name) && ctx.headers["if-none-match"] == etag && java.io.File(store.mediaDir, name).isFile) {
                reply(
                    ctx.out, 304, null, null,
                    mapOf("ETag" to etag, "Cache-Control" to "public, max-age=31536000, immutable"),
                    origin = ctx.headers["origin"]
                )
                return@prefixGet
            }
            val image = MediaStore.readMedia(store.mediaDir, name)
            if (image == null) {
                reply(ctx.out, 404, "text/plain; charset=utf-8", "404".toByteArray(), origin = ctx.headers["origin"])
                return@prefixGet
            }
            reply(
                ctx.out, 200, image.second, image.first,
                mapOf("Cache-Control" to "public, max-age=31536000, immutable", "ETag" to etag),
                origin = ctx.headers["origin"]
            )
        }
        // Lists launcher activities of other packages. The app's own package is excluded and
        // `seen` keeps one entry per package. Labels are trimmed to 60 characters, sorted
        // case-insensitively and capped at 500 items. An empty label is replaced by the package
        // name.
        r.get("/api/apps") { ctx ->
            val pm = context.packageManager
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val seen = HashSet<String>()
            val items = pm.queryIntentActivities(intent, 0)
                .mapNotNull { info ->
                    val pkg = info.activityInfo?.packageName ?: return@mapNotNull null
                    if (pkg == context.packageName || !seen.add(pkg)) return@mapNotNull null
                    pkg to info.loadLabel(pm).toString().trim().take(60)
                }
                .sortedBy { it.second.lowercase() }
                .take(500)
                .map { (pkg, label) -> JSONObject().put("package", pkg).put("name", label.ifEmpty { pkg }) }
                .toList()
            json(ctx, 200, JSONObject().put("items", JSONArray(items)))
        }
        // `flushUsage` runs first so today's statistics include time still being counted. Then
        // several store snapshots are combined into one response for the panel.
        r.get("/api/state") { ctx ->
            DeviceRuntime.learning.flushUsage()
            json(
                ctx,
                200,
                JSONObject()
                    .put("config", store.config())
                    .put("today", store.todayStats())
                    .put("questions", store.countQuestions())
                    .put("roundsDoneToday", store.roundsDoneToday())
                    .put("repetition", store.repetitionStats())
                    .put("study", store.studySummary())
                    .put("learning", DeviceRuntime.learning.status())
                    .put("children", store.children())
                    .put("activeChild", store.activeChild())
                    .put(
                        "speech",
                        JSONObject()
                            .put("autoRead", SpeechReader.settings(store).optBoolean("autoRead"))
                            .put("readScope", SpeechReader.settings(store).optString("readScope", "question"))
                    )
            )
        }
        r.get("/api/analytics") { ctx ->
            DeviceRuntime.learning.flushUsage()
            // Defaults to 14 days when the parameter is missing or not an integer. The value is
            // passed to the store without clamping.
            val days = ctx.query["days"]?.toIntOrNull() ?: 14
            json(ctx, 200, store.learningAnalytics(days))
        }
        r.get("/api/backup") { ctx ->
            DeviceRuntime.learning.flushUsage()
            // Questions are included unless the parameter is exactly "0", so "false" still
            // includes them.
            val includeQuestions = ctx.query["includeQuestions"] != "0"
            json(ctx, 200, store.exportBackup(includeQuestions))
        }
        r.post("/api/backup/restore") { ctx ->
            DeviceRuntime.learning.flushUsage()
            val input = JSONObject(ctx.body)
            // Accepts either a wrapper object with `backup` and `mode` keys or a bare backup
            // object. The mode defaults to "replace".
            val backup = input.optJSONObject("backup") ?: input
            val mode = input.optString("mode", "replace")
            val result = store.restoreBackup(backup, mode)
            // After restoring, the learning status is recomputed and its result discarded. The
            // gate is then refreshed so it sees the restored state.
            DeviceRuntime.learning.status()
            GateService.refreshNow()
            json(ctx, 200, result)
        }
        r.get("/api/children") { ctx ->
            json(ctx, 200, JSONObject()
                .put("items", store.children())
                .put("active", store.activeChild()))
        }
        r.post("/api/children") { ctx ->
            val created = store.createChild(JSONObject(ctx.body).getString("name"))
            json(ctx, 200, JSONObject()
                .put("ok", true)
                .put("child", created)
                .put("items", store.children()))
        }
        r.put("/api/children") { ctx ->
            val input = JSONObject(ctx.body)
            store.renameChild(input.getString("id"), input.getString("name"))
            json(ctx, 200, JSONObject()
                .put("ok", true)
                .put("items", store.children()))
        }
        r.post("/api/children/switch") { ctx ->
            val input = JSONObject(ctx.body)
            // A missing `id` arrives as an empty string because `optString` never returns null.
            DeviceRuntime.learning.switchChild(input.optString("id"))
            GateService.refreshNow()
            json(ctx, 200, JSONObject()
                .put("ok", true)
                .put("items", store.children())
                .put("active", store.activeChild()))
        }
        r.post("/api/children/delete") { ctx ->
            val input = JSONObject(ctx.body)
            DeviceRuntime.learning.deleteChild(input.optString("id"))
            GateService.refreshNow()
            json(ctx, 200, JSONObject()
                .put("ok", true)
                .put("items", store.children())
                .put("active", store.activeChild()))
        }
        r.get("/api/holidays") { ctx ->
            json(ctx, 200, HolidayService.info(context))
        }
        // Uses the `year` query when it is an integer, otherwise the current year from
        // `DeviceClock`.
        r.post("/api/holidays/sync") { ctx ->
            val year = ctx.query["year"]?.toIntOrNull()
                ?: DeviceClock.calendar(store)[java.util.Calendar.YEAR]
            try {
                json(ctx, 200, HolidayService.fetch(context, year))
            } catch (e: Exception) {
                // Fetch failures are reported with status 200 and an error body, not an HTTP error
                // code.
                json(ctx, 200, err("holiday_failed")
                    .put("message", e.message ?: "节假日同步失败"))
            }
        }
        r.put("/api/config") { ctx ->
            val input = try {
                JSONObject(ctx.body)
            } catch (_: Exception) {
                // Malformed JSON gets status 200 with a `bad_json` error rather than a 400. The
                // import and generate handlers follow the same convention.
                return@put json(ctx, 200, err("bad_json"))
            }
            val config = DeviceRuntime.learning.saveConfig(input)
            GateService.refreshNow()
            json(
                ctx,
                200,
                JSONObject().put("config", config)
            )
        }
        r.post("/api/questions/generate") { ctx ->
            val input = try {
                JSONObject(ctx.body.ifEmpty { "{}" })
            } catch (_: Exception) {
                return@post json(ctx, 200, err("bad_json"))
            }
            try {
                json(ctx, 200, GradingService.generateQuestions(store, input))
            } catch (e: Exception) {
                json(ctx, 200, err("generate_failed").put("message", e.message ?: "生成失败，请稍后重试"))
            }
        }
        r.get("/api/questions") { ctx ->
            val showAll = ctx.query["all"] == "1" || ctx.query["enabledOnly"] == "false"
            json(ctx, 200, store.questionPage(
                ctx.query["subject"],
                ctx.query["level"],
                ctx.query["bank"],
                ctx.query["search"],
                ctx.query["type"],
                ctx.query["difficulty"]?.toIntOrNull(),
                ctx.query["wrong"] == "1",
                !showAll,
                ctx.query["sort"] ?: "random",
                ctx.query["limit"]?.toIntOrNull() ?: 500,
                ctx.query["offset"]?.toIntOrNull() ?: 0,
                ctx.query["inlineMedia"] == "1"
            ))
        }
        r.get("/api/questions/meta") { ctx ->
            json(ctx, 200, store.questionMeta())
        }
        r.get("/api/coverage") { ctx ->
            json(
                ctx,
                200,
                store.coverage((ctx.query["sample"]?.toIntOrNull() ?: 20).coerceIn(1, 100))
            )
        }
        r.post("/api/questions/pause") { ctx ->
            val input = JSONObject(ctx.body)
            val ids = input.getJSONArray("ids")
            val enabled = input.optBoolean("enabled", false)
            // Between 1 and 50,000 ids are required. `enabled` defaults to false, so a request
            // without it pauses the listed questions.
            require(ids.length() in 1..50_000) { "请选择题目" }
            val updated = DeviceRuntime.learning.setQuestionsEnabled(
                (0 until ids.length()).map(ids::getString), enabled
            )
            GateService.refreshNow()
            json(ctx, 200, JSONObject().put("ok", true).put("updated", updated))
        }
        r.post("/api/questions") { ctx ->
            val input = try {
                JSONObject(ctx.body)
            } catch (_: Exception) {
                return@post json(ctx, 200, err("bad_json"))
            }
            // A body with `items` is a bulk import that reports added and skipped counts. Any
            // other body is a single question for `upsertQuestion`.
            if (input.has("items")) {
                val summary =
                    store.importQuestions(
                        input.getJSONArray("items"),
                        input.optBoolean("skipDuplicates")
                    )
                return@post json(
                    ctx,
                    200,
                    JSONObject().put("ok", true)
                        .put("added", summary.getInt("added"))
                        .put("skipped", summary.getInt("skipped"))
                )
            }
            try {
                val id = store.upsertQuestion(input)
                store.logEvent("question_added", JSONObject().put("id", id))
                json(ctx, 200, JSONObject().put("ok", true).put("id", id))
            } catch (e: IllegalArgumentException) {
                json(ctx, 200, err("bad_question").put("message", e.message ?: ""))
            }
        }
        r.post("/api/system-settings") { ctx ->
            json(ctx, 200, JSONObject().put("ok", DeviceBridge.openSystemSettings(context)))
        }
        r.get("/api/speech") { ctx -> json(ctx, 200, SpeechReader.settings(store)) }
        r.put("/api/speech") { ctx -> json(ctx, 200, SpeechReader.save(store, JSONObject(ctx.body))) }
        r.get("/api/speech/engines") { ctx ->
            json(
                ctx, 200,
                JSONObject().put("engines", TtsProbe.installedEngines(context))
                    .put("defaultEngine", TtsProbe.defaultEngine(context))
            )
        }
        r.get("/api/speech/probe") { ctx ->
            json(ctx, 200, TtsProbe.probe(context, ctx.query["language"].orEmpty().ifBlank { "zh-CN" }))
        }
        r.post("/api/speech/install-voice") { ctx ->
            json(ctx, 200, JSONObject().put("ok", TtsProbe.openInstallVoiceData(context)))
        }
        r.post("/api/speech/test") { ctx ->
            val text = runCatching {
                JSONObject(ctx.body.ifEmpty { "{}" }).optString("text").trim()
            }.getOrDefault("")
            // An empty or unparseable body falls back to a built-in sample sentence. The text is
            // capped at 200 characters.
            SpeechReader.read(context, text.ifBlank { "今天天气不错" }.take(200))
            // Polls every 50 ms for up to 800 ms while the reader still reports "idle", so the
            // returned status usually shows whether speech actually started.
            val deadline = System.currentTimeMillis() + 800
            while (
                System.currentTimeMillis() < deadline &&
                SpeechReader.status().optString("reason") == "idle"
            ) Thread.sleep(50)
            json(ctx, 200, SpeechReader.status())
        }
        r.get("/api/bank-automation") { ctx ->
            json(ctx, 200, BankAutomation.settings(store))
        }
        r.put("/api/bank-automation") { ctx ->
            json(ctx, 200, BankAutomation.save(store, JSONObject(ctx.body)))
        }
        r.get("/api/banks/market") { ctx -> json(ctx, 200, BankMarket.market(store)) }
        r.post("/api/banks/sources") { ctx ->
            val input = JSONObject(ctx.body.ifEmpty { "{}" })
            // An empty body is treated as "{}". Missing fields reach `BankMarket` as empty
            // strings.
            json(ctx, 200, BankMarket.addSource(store, input.optString("name"), input.optString("url")))
        }
        r.delete("/api/banks/sources") { ctx ->
            val input = JSONObject(ctx.body.ifEmpty { "{}" })
            json(ctx, 200, BankMarket.removeSource(store, input.optString("url")))
        }
        r.post("/api/banks/fetch") { ctx ->
            val input = JSONObject(ctx.body.ifEmpty { "{}" })
            json(ctx, 200, JSONObject().put("ok", true).put("data", BankMarket.json(input.optString("url"))))
        }
        r.post("/api/bank-automation/sync") { ctx ->
            BankAutomation.start(store)
            json(ctx, 200, BankAutomation.settings(store))
        }
        r.delete("/api/questions/bank") { ctx ->
            val input = JSONObject(ctx.body)
            // Deletion runs only when `confirm` is true; otherwise `require` throws and `route`
            // answers 400 with the message.
            require(input.optBoolean("confirm")) { "请确认删除题库" }
            val removed = DeviceRuntime.learning.clearQuestions(input.getString("bank"))
            GateService.refreshNow()
            json(ctx, 200, JSONObject().put("deleted", removed))
        }
        r.post("/api/questions/clear") { ctx ->
            require(JSONObject(ctx.body).optBoolean("confirm")) { "请确认清空全部题库" }
            val removed = DeviceRuntime.learning.clearQuestions()
            GateService.refreshNow()
            json(ctx, 200, JSONObject().put("deleted", removed))
        }
        r.post("/api/questions/delete") { ctx ->
            val ids = JSONObject(ctx.body).getJSONArray("ids")
            // The same 1–50,000 bound as pausing. Ids are read as strings.
            require(ids.length() in 1..50_000) { "请选择要删除的题目" }
            val removed = DeviceRuntime.learning.deleteQuestions((0 until ids.length()).map(ids::getString))
            GateService.refreshNow()
            json(ctx, 200, JSONObject().put("ok", true).put("deleted", removed))
        }
        r.prefixDelete("/api/questions/") { ctx ->
            val id = ctx.path.removePrefix("/api/questions/")
            val deleted = DeviceRuntime.learning.deleteQuestions(listOf(id))
            GateService.refreshNow()
            json(ctx, 200, JSONObject().put("ok", deleted > 0))
        }
        r.get("/api/history") { ctx ->
            DeviceRuntime.learning.flushUsage()
            // Defaults to 7 days; the event list below defaults to 50 items.
            val days = ctx.query["days"]?.toIntOrNull() ?: 7
            json(ctx, 200, JSONObject().put("items", store.historyDays(days)))
        }
        r.get("/api/events") { ctx ->
            json(ctx, 200, JSONObject().put("items", store.recentEvents(ctx.query["limit"]?.toIntOrNull() ?: 50)))
        }
        r.get("/api/grading") { ctx ->
            json(
                ctx, 200,
                GradingService.settings(store).put("providers", GradingService.providers())
            )
        }
        r.post("/api/grading/test") { ctx ->
            json(ctx, 200, GradingService.test(store, JSONObject(ctx.body.ifEmpty { "{}" })))
        }
        r.post("/api/grading/models") { ctx ->
            json(ctx, 200, GradingService.models(store, JSONObject(ctx.body.ifEmpty { "{}" })))
        }
        r.get("/api/update") { ctx -> json(ctx, 200, Updater.status(context)) }
        r.put("/api/update") { ctx ->
            json(ctx, 200, Updater.saveSettings(context, JSONObject(ctx.body)))
        }
        r.post("/api/update/check") { ctx ->
            Updater.startCheck(context)
            json(ctx, 200, Updater.status(context))
        }
        r.post("/api/password") { ctx ->
            val input = JSONObject(ctx.body)
            // The current password must verify before it changes. After `setPassword`, a fresh
            // session without `remember` is issued and returned, so the caller stays logged in.
            if (!AdminAuth.verify(context, input.optString("current"))) {
                return@post json(ctx, 403, err("wrong_password").put("message", "当前密码不正确，连续错误 5 次后需等待一分钟"))
            }
            AdminAuth.setPassword(context, input.optString("password"))
            json(ctx, 200, JSONObject().put("ok", true).put("token", AdminAuth.issueSession(false, context)))
        }
        r.post("/api/logout") { ctx ->
            AdminAuth.forget(context, ctx.token)
            json(ctx, 200, JSONObject().put("ok", true))
        }
        r.post("/api/remote") { ctx ->
            if (!ctx.parent && ctx.integration?.control != true) {
                return@post json(ctx, 403, err("forbidden").put("message", "请先用管理密码登录"))
            }
            val input = JSONObject(ctx.body.ifEmpty { "{}" })
            if (input.optString("action") == "credit") {
                // For "credit", `minutes` is required and must be a finite whole number. So 3.0 is
                // accepted while 2.5 is rejected with 400. The action then receives `optInt`
                // minutes and a source label of "panel" for parents or "integration" otherwise.
                val minutes = input.getDouble("minutes")
                require(minutes.isFinite() && minutes == minutes.toInt().toDouble()) {
                    "调整时长需要整数分钟"
                }
            }
            val learning = DeviceRuntime.learning.remote(
                input.optString("action"), input.optInt("minutes"),
                if (ctx.parent) "panel" else "integration"
            )
            GateService.refreshNow()
            json(ctx, 200, JSONObject().put("learning", learning))
        }
        r.get("/api/integration") { ctx -> json(ctx, 200, IntegrationAuth.state(context)) }
        r.post("/api/integration") { ctx ->
            val input = JSONObject(ctx.body.ifEmpty { "{}" })
            // A new token defaults to read-only. A request that disables both scopes is refused
            // before any token is issued.
            val read = input.optBoolean("read", true)
            val control = input.optBoolean("control", false)
            if (!read && !control) {
                return@post json(
                    ctx, 200,
                    err("bad_scope").put("message", "至少选择只读或控制中的一种权限")
                )
            }
            val token = IntegrationAuth.issue(context, read, control)
            json(
                ctx, 200,
                JSONObject().put("token", token).put("integration", IntegrationAuth.state(context))
            )
        }
        r.put("/api/integration") { ctx ->
            val input = JSONObject(ctx.body.ifEmpty { "{}" })
            // Each flag is passed only when its key is present in the body; absent keys are passed
            // as null.
            IntegrationAuth.update(
                context,
                input.takeIf { it.has("enabled") }?.optBoolean("enabled"),
                input.takeIf { it.has("read") }?.optBoolean("read"),
                input.takeIf { it.has("control") }?.optBoolean("control")
            )
            json(ctx, 200, IntegrationAuth.state(context))
        }
        r.delete("/api/integration") { ctx ->
            IntegrationAuth.revoke(context)
            json(ctx, 200, IntegrationAuth.state(context))
        }
        r.get("/api/logs") { ctx ->
            json(ctx, 200, JSONObject().put("lines",
                Diag.read(context, ctx.query["limit"]?.toIntOrNull()?.coerceIn(50, 3000) ?: 800, ctx.query["q"] ?: "")))
        }
        r.delete("/api/logs") { ctx ->
            Diag.clear(context)
            json(ctx, 200, JSONObject().put("ok", true))
        }
        r.get("/api/logs/export") { ctx ->
            val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
            reply(
                ctx.out,
                200,
                "application/zip",
                Diag.export(context),
                mapOf("Content-Disposition" to "attachment; filename=\"zalbetro-logs-$stamp.zip\""),
                ctx.headers["origin"]
            )
        }
        r.get("/api/device") { ctx ->
            json(ctx, 200, JSONObject()
                .put("name", Prefs.deviceName(context))
                .put("version", BuildConfig.VERSION_NAME)
                .put("flavor", BuildConfig.FLAVOR)
                .put("ip", localIp() ?: "")
                .put("port", boundPort)
                .put("uninstallProtected", UninstallGuard.active(context))
                .put("deviceOwner", UninstallGuard.owner(context))
                .put("launcherHidden", LauncherIcon.hidden(context))
                .put("desktop", DesktopMode.state(context))
                .put("autostart", Watchdog.report(context))
                .put("monitor", GateService.diagnostics(context))
                .put("timezone", DeviceClock.describe(store))
                .put("deviceTime", DeviceClock.calendar(store).time.toString())
                .put("keepalive", KeepAlive.report(context))
                .put("buglyConsent", Prefs.buglyConsent(context))
                .put("crashUpload", crashUploadState(context)))
        }
        r.put("/api/device/crash") { ctx ->
            val input = JSONObject(ctx.body.ifEmpty { "{}" })
            // Every field is applied only when its key is present, so a partial body leaves the
            // other settings unchanged.
            if (input.has("consent")) Prefs.setCrashUploadConsent(context, input.optBoolean("consent"))
            if (input.has("endpoint")) {
                val endpoint = input.optString("endpoint").trim()
                // A blank value clears the endpoint; otherwise only http(s) URLs are accepted.
                require(endpoint.isEmpty() || endpoint.startsWith("https://") || endpoint.startsWith("http://")) { "上传地址需要以 http:// 或 https:// 开头" }
                Prefs.setCrashEndpoint(context, endpoint)
            }
            // The token is stored trimmed. The response reports only whether one exists, through
            // `crashUploadState`.
            if (input.has("token")) Prefs.setCrashToken(context, input.optString("token").trim())
            json(ctx, 200, JSONObject().put("ok", true).put("crashUpload", crashUploadState(context)))
        }
        r.put("/api/device/bugly") { ctx ->
            val input = JSONObject(ctx.body)
            // A true `enabled` initializes crash reporting with consent; false or absent revokes
            // it.
            if (input.optBoolean("enabled")) BuglyInit.initWithConsent(context) else BuglyInit.revoke(context)
            json(ctx, 200, JSONObject().put("ok", true).put("buglyConsent", Prefs.buglyConsent(context)))
        }
        r.delete("/api/device/uninstall-guard") { ctx ->
            try {
                // Failures, for example when the system refuses the change, are answered with 500
                // and the exception message as the error code.
                UninstallGuard.setEnabled(context, false)
                json(ctx, 200, JSONObject().put("ok", true)
                    .put("uninstallProtected", false))
            } catch (e: Exception) {
                json(ctx, 500, err(e.message ?: "failed"))
            }
        }
        r.put("/api/device/uninstall-guard") { ctx ->
            UninstallGuard.setEnabled(context, true)
            json(ctx, 200, JSONObject().put("ok", true).put("uninstallProtected", UninstallGuard.active(context)))
        }
        r.put("/api/device/desktop") { ctx ->
            val enabled = JSONObject(ctx.body).optBoolean("enabled")
            try {
                // Switching errors become a 500 with the exception message, or a fixed fallback
                // text.
                json(ctx, 200, DesktopMode.setEnabled(context, enabled))
            } catch (e: Exception) {
                json(ctx, 500, err(e.message ?: "切换电视桌面失败"))
            }
        }
        r.post("/api/device/desktop/choose") { ctx ->
            DesktopMode.openChooser(context)
            json(ctx, 200, DesktopMode.state(context))
        }
        r.put("/api/device/launcher") { ctx ->
            val hidden = LauncherIcon.setHidden(
                context,
                JSONObject(ctx.body).optBoolean("hidden")
            )
            json(ctx, 200, JSONObject().put("ok", true).put("launcherHidden", hidden))
        }
        r.put("/api/device") { ctx ->
            val name = JSONObject(ctx.body).optString("name")
            // The name is trimmed before validation and storage. Its length is counted in UTF-16
            // units, so "  TV  " is stored as "TV" and 33 or more units are rejected.
            require(name.trim().length in 1..32) { "设备名称需要 1–32 个字" }
            Prefs.setDeviceName(context, name.trim())
            json(ctx, 200, JSONObject().put("ok", true).put("name", name.trim()))
        }
        r.put("/api/grading") { ctx ->
            json(ctx, 200, GradingService.save(store, JSONObject(ctx.body)))
        }

        // Parent-only paths that must never be callable by device token (token gate happens above):
        r.get("/api/reviews") { ctx ->
            val reviews = store.reviews(
                ctx.query["state"] ?: "pending",
                ctx.query["child"]?.takeIf { it.isNotEmpty() }
            )
            // In summary view each review's `input` loses its `drawing` field. `hasDrawing` is set
            // to true first when that field was non-empty.
            if (ctx.query["view"] == "summary") {
                for (index in 0 until reviews.length()) {
                    reviews.getJSONObject(index).optJSONObject("input")?.let { input ->
                        if (input.optString("drawing").isNotEmpty()) input.put("hasDrawing", true)
                        input.remove("drawing")
                    }
                }
            }
            json(ctx, 200, JSONObject().put("items", reviews))
        }
        r.prefixGet("/api/reviews/") { ctx ->
            val rid = ctx.path.removePrefix("/api/reviews/").substringBefore('/')
            val row = store.review(rid) ?: return@prefixGet json(ctx, 404, err("not_found"))
            json(ctx, 200, row)
        }
        r.prefixPost("/api/reviews/") { ctx ->
            val rest = ctx.path.removePrefix("/api/reviews/")
            val rid = rest.substringBefore('/')
            // "/api/reviews/r1/retry" re-queues review r1 for automatic grading after confirming
            // it exists. Any other POST grades the review manually, with a required numeric
            // `score` and an optional `feedback`.
            if (ctx.path.endsWith("/retry")) {
                if (store.review(rid) == null) throw IllegalArgumentException("题目不存在")
                GradingService.enqueue(store, DeviceRuntime.learning, rid)
                return@prefixPost json(ctx, 200, JSONObject().put("ok", true))
            }
            val input = JSONObject(ctx.body)
            json(
                ctx, 200,
                DeviceRuntime.learning.grade(
                    rid, input.getDouble("score"), input.optString("feedback"),
                    "parent_or_agent"
                )
            )
        }

        // Quiz routes only serve requests from the device itself.
        r.post("/api/quiz/start") { ctx ->
            if (!ctx.deviceAccess) {
                // Quiz endpoints require the device token from a loopback client. Parent and
                // integration callers receive 403 `device_only` even though they pass the gate in
                // `route`.
                return@post json(ctx, 403, err("device_only"))
            }
            json(ctx, 200, DeviceRuntime.learning.start(JSONObject(ctx.body.ifBlank { "{}" })))
        }
        r.post("/api/quiz/memorized") { ctx ->
            if (!ctx.deviceAccess) {
                return@post json(ctx, 403, err("device_only"))
            }
            val input = JSONObject(ctx.body.ifBlank { "{}" })
            // `roundId` defaults to an empty string when absent; the rate handler below does the
            // same, with quality defaulting to 4.
            json(ctx, 200, DeviceRuntime.learning.memorized(input.optString("roundId")))
        }
        r.post("/api/quiz/rate") { ctx ->
            if (!ctx.deviceAccess) {
                return@post json(ctx, 403, err("device_only"))
            }
            val input = JSONObject(ctx.body)
            json(
                ctx, 200,
                DeviceRuntime.learning.rateFlashcard(
                    input.optString("roundId"), input.getString("qid"),
                    input.optInt("quality", 4)
                )
            )
        }
        r.post("/api/quiz/continue") { ctx ->
            if (!ctx.deviceAccess) {
                return@post json(ctx, 403, err("device_only"))
            }
            json(ctx, 200, DeviceRuntime.learning.continueFeedback())
        }
        r.post("/api/quiz/review") { ctx ->
            if (!ctx.deviceAccess) {
                return@post json(ctx, 403, err("device_only"))
            }
            json(
                ctx, 200,
                DeviceRuntime.learning.acknowledgeReview(JSONObject(ctx.body).getString("reviewId"))
            )
        }
        r.post("/api/quiz/skip") { ctx ->
            if (!ctx.deviceAccess) return@post json(ctx, 403, err("device_only"))
            json(ctx, 200, DeviceRuntime.learning.skipPending())
        }
        r.post("/api/quiz/answer") { ctx ->
            if (!ctx.deviceAccess) {
                return@post json(ctx, 403, err("device_only"))
            }
            val result = DeviceRuntime.learning.answer(JSONObject(ctx.body))
            // Logs the outcome flags and reward of every answer. When the answer needs grading
            // (`pending`), its review id is queued for `GradingService`.
            Diag.info("Quiz", "answer correct=${result.optBoolean("correct")} finished=${result.optBoolean("finished")} pending=${result.optBoolean("pending")} reward=${result.optDouble("rewardMinutes", 0.0)}")
            if (result.optBoolean("pending")) {
                GradingService.enqueue(store, DeviceRuntime.learning, result.getString("reviewId"))
            }
            json(ctx, 200, result)
        }
        r.post("/api/event") { ctx ->
            val body = try {
                // Unparseable JSON becomes an empty object, whose empty `type` is then refused
                // with 403.
                JSONObject(ctx.body)
            } catch (_: Exception) {
                JSONObject()
            }
            // Only "study" events can be logged through the API.
            val type = body.optString("type")
            if (type != "study") {
                return@post json(ctx, 403, err("event_managed_by_device"))
            }
            store.logEvent(type, body)
            json(ctx, 200, JSONObject().put("ok", true))
        }
    }

    /**
     * Maps a request path to an asset and content type, answers conditional requests with 304,
     * optionally gzips, and writes the response. The `when` branches are order-sensitive: exact
     * admin resource paths come before the `/admin` catch-all. The root and fallback paths serve
     * the `web` page to loopback clients and the `admin` page to LAN clients. For example,
     * "/admin/assets/app-AbCd1234.js" maps to "admin/assets/app-AbCd1234.js" with a JavaScript
     * type.
     */
    private fun serveStatic(
        path: String,
        out: OutputStream,
        gzip: Boolean,
        ifNoneMatch: String?,
        local: Boolean,
        origin: String?
    ) {
        val (asset, type) = when {
            path == "/practice" || path == "/practice.html" -> "web/practice.html" to "text/html; charset=utf-8"
            path == "/practice-sw.js" -> "web/practice-sw.js" to "application/javascript; charset=utf-8"
            path == "/practice.appcache" -> "web/practice.appcache" to "text/cache-manifest; charset=utf-8"
            path == "/" || path == "/index.html" ->
                if (local) "web/index.html" to "text/html; charset=utf-8"
                else "admin/index.html" to "text/html; charset=utf-8"
            path.startsWith("/admin/assets/") || path.startsWith("/admin/icons/") ||
                path == "/admin/manifest.webmanifest" || path == "/admin/sw.js" ->
                "admin" + path.removePrefix("/admin") to mime(path)
            path == "/admin" -> {
                // A bare "/admin" is redirected to "/admin/" so relative URLs in the page resolve
                // inside the admin directory.
                reply(out, 301, null, null, mapOf("Location" to "/admin/"), origin)
                return
            }
            path.startsWith("/admin") -> "admin/index.html" to "text/html; charset=utf-8"
            path.startsWith("/assets/") -> "web$path" to mime(path)
            local -> "web/index.html" to "text/html; charset=utf-8"
            else -> "admin/index.html" to "text/html; charset=utf-8"
        }
        // Any asset path containing ".." gets a 404 before the asset manager is touched.
        if (asset.contains("..")) {
            reply(out, 404, "text/plain; charset=utf-8", "404".toByteArray(), origin = origin)
            return
        }
        // A file ending in a dash plus exactly 8 hash characters before .js or .css, or any path
        // under /vendor/, is cached for a year. So "index-1a2b3c4d.css" is immutable while
        // "app.js" gets no-cache and is revalidated.
        val cacheControl =
            if (Regex("-[A-Za-z0-9_-]{8}\\.(js|css)$").containsMatchIn(asset) || asset.contains("/vendor/")) {
                "public, max-age=31536000, immutable"
            } else {
                "no-cache"
            }
        // The ETag is one value shared by every asset. A matching `If-None-Match` gets 304 for any
        // asset, and only an exact string match counts, not lists or weak tags.
        if (ifNoneMatch == etag) {
            reply(out, 304, null, null, mapOf("ETag" to etag, "Cache-Control" to cacheControl), origin)
            return
        }
        val extra = mutableMapOf("ETag" to etag, "Cache-Control" to cacheControl)
        // Only text, JavaScript, JSON and SVG types are compressed; images and fonts are sent as
        // stored.
        val compressible = type.startsWith("text/") || type.contains("javascript") ||
            type.contains("json") || type.contains("svg")
        val bytes = try {
            when {
                !gzip || !compressible -> assetBytes(asset)
                else -> {
                    extra["Content-Encoding"] = "gzip"
                    extra["Vary"] = "Accept-Encoding"
                    // The cached compressed bytes come from `assetBytes`, so for the admin page
                    // they include the injected base tag.
                    gzipCache.getOrPut(asset) {
                        val source = assetBytes(asset)
                        ByteArrayOutputStream().apply {
                            GZIPOutputStream(this).use { gzipStream -> gzipStream.write(source) }
                        }.toByteArray()
                    }
                }
            }
        } catch (_: Exception) {
            // A missing asset or a compression failure produces a plain 404.
            reply(out, 404, "text/plain; charset=utf-8", "404".toByteArray(), origin = origin)
            return
        }
        try {
            // If writing the 200 response fails, a 404 is attempted on the same stream.
            reply(out, 200, type, bytes, extra, origin)
        } catch (_: Exception) {
            reply(out, 404, "text/plain; charset=utf-8", "404".toByteArray(), origin = origin)
        }
    }

    private fun assetBytes(assetPath: String): ByteArray {
        val bytes = assets.open(assetPath).use { it.readBytes() }
        if (assetPath == "admin/index.html") {
            val html = bytes.toString(Charsets.UTF_8)
            // Make relative asset URLs of the admin page resolve under /admin/.
            if ("<base " !in html) {
                return html.replaceFirst("<head>", "<head><base href=\"/admin/\">")
                    .toByteArray(Charsets.UTF_8)
            }
        }
        return bytes
    }

    /**
     * Suffix matching is case-sensitive. Unlisted extensions, including ".jpeg" and upper-case
     * ".PNG", fall back to `application/octet-stream`.
     */
    private fun mime(p: String): String = when {
        p.endsWith(".css") -> "text/css; charset=utf-8"
        p.endsWith(".js") || p.endsWith(".mjs") -> "application/javascript; charset=utf-8"
        p.endsWith(".webmanifest") -> "application/manifest+json; charset=utf-8"
        p.endsWith(".json") -> "application/json; charset=utf-8"
        p.endsWith(".png") -> "image/png"
        p.endsWith(".jpg") -> "image/jpeg"
        p.endsWith(".webp") -> "image/webp"
        p.endsWith(".gif") -> "image/gif"
        p.endsWith(".svg") -> "image/svg+xml"
        p.endsWith(".woff2") -> "font/woff2"
        p.endsWith(".woff") -> "font/woff"
        p.endsWith(".ttf") -> "font/ttf"
        p.endsWith(".txt") -> "text/plain; charset=utf-8"
        else -> "application/octet-stream"
    }

    /**
     * `builtInEndpoint` is always empty and `builtInToken` always false here. `endpoint` is
     * whatever was stored, possibly blank.
     */
    private fun crashUploadState(context: Context): JSONObject {
        val storedEndpoint = Prefs.crashEndpointStored(context)
        val storedToken = Prefs.crashToken(context)
        return JSONObject()
            .put("consent", Prefs.crashUploadConsent(context))
            .put("endpoint", storedEndpoint)
            .put("builtInEndpoint", "")
            // Reports only whether a token is configured, never the token itself.
            .put("hasToken", storedToken.isNotBlank())
            .put("builtInToken", false)
            .put("pending", CrashDetector.hasPending(context))
    }

    /**
     * Both overloads serialize the object as UTF-8 JSON; this one takes the output stream and CORS
     * origin from the request context.
     */
    private fun json(ctx: RouteContext, code: Int, obj: JSONObject) {
        json(ctx.out, code, obj, ctx.headers["origin"])
    }

    private fun json(out: OutputStream, code: Int, obj: JSONObject, origin: String? = null) {
        reply(out, code, "application/json; charset=utf-8", obj.toString().toByteArray(), origin = origin)
    }

    /**
     * Every error body has this shape; callers add a `message` key where a readable text is
     * useful.
     */
    private fun err(code: String) = JSONObject().put("error", code)

    private fun reply(
        out: OutputStream,
        code: Int,
        type: String?,
        body: ByteArray?,
        extra: Map<String, String> = emptyMap(),
        origin: String? = null
    ) {
        val data = body ?: ByteArray(0)
        val header = StringBuilder()
        header.append("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n")
        if (type != null) header.append("Content-Type: ").append(type).append("\r\n")
        // This counts bytes, not characters, so multi-byte text is framed correctly. 204 and 304
        // replies carry 0.
        header.append("Content-Length: ").append(data.size).append("\r\n")
        header.append("Connection: close\r\n")
        if (!extra.containsKey("Cache-Control")) header.append("Cache-Control: no-store\r\n")
        val allowedOrigin = allowedCorsOrigin(origin)
        extra.forEach { (key, value) ->
            if (key.equals("Vary", ignoreCase = true) && allowedOrigin != null && allowedOrigin != "*") {
                header.append("Vary: ").append(value).append(", Origin\r\n")
            } else {
                header.append(key).append(": ").append(value).append("\r\n")
            }
        }
        allowedOrigin?.let {
            header.append("Access-Control-Allow-Origin: ").append(it).append("\r\n")
            // `Vary: Origin` is added on its own only when `extra` had no `Vary` of its own;
            // otherwise the merge above already appended Origin.
            if (it != "*" && extra.keys.none { key -> key.equals("Vary", ignoreCase = true) }) {
                header.append("Vary: Origin\r\n")
            }
            header.append(
                "Access-Control-Allow-Methods: GET,POST,PUT,DELETE,OPTIONS\r\n" +
                    "Access-Control-Allow-Headers: Content-Type,X-Admin-Token,Authorization,X-Admin-Key,X-Device-Token\r\n" +
                    "Access-Control-Allow-Private-Network: true\r\n"
            )
        }
        header.append("\r\n")
        out.write(header.toString().toByteArray())
        if (data.isNotEmpty()) out.write(data)
        out.flush()
    }

    /**
     * Any status code not listed gets the reason phrase "OK".
     */
    private fun reason(code: Int): String = when (code) {
        200 -> "OK"
        204 -> "No Content"
        301 -> "Moved Permanently"
        304 -> "Not Modified"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        404 -> "Not Found"
        405 -> "Method Not Allowed"
        413 -> "Payload Too Large"
        429 -> "Too Many Requests"
        400 -> "Bad Request"
        500 -> "Internal Server Error"
        else -> "OK"
    }

    /**
     * Reads one byte at a time from the buffered stream up to '\n', dropping a trailing '\r' and
     * decoding as UTF-8. End of stream with nothing read returns null; a partial line at end of
     * stream is returned as is. More than 8,192 bytes without a newline throws, which `handle`
     * turns into a silent close.
     */
    private fun readLine(input: BufferedInputStream): String? {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val next = input.read()
            if (next == -1) return if (bytes.size() == 0) null else bytes.toString("UTF-8")
            if (next == '\n'.code) {
                val data = bytes.toByteArray()
                val end = if (data.isNotEmpty() && data[data.lastIndex] == '\r'.code.toByte())
                    data.lastIndex else data.size
                return String(data, 0, end, Charsets.UTF_8)
            }
            if (bytes.size() >= 8_192) throw IllegalArgumentException("Header line too long")
            bytes.write(next)
        }
    }

    /**
     * `length` is a byte count. The loop keeps reading until that many bytes arrive or the stream
     * ends, and a short body is decoded from the bytes received. A read timeout surfaces as an
     * exception to `handle`.
     */
    private fun readBody(input: BufferedInputStream, length: Int): String {
        val data = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = input.read(data, offset, length - offset)
            if (read <= 0) break
            offset += read
        }
        return String(data, 0, offset, Charsets.UTF_8)
    }

    /**
     * Returns the first site-local IPv4 address (10/8, 172.16/12 or 192.168/16) as text, or null
     * when none is found. Networks reported by `ConnectivityManager` are tried first. The fallback
     * scans interfaces that are up, neither loopback nor point-to-point, and not named like
     * tunnels, sorted by name so the choice is repeatable.
     */
    fun localIp(): String? {
        // Prefer Wi-Fi/Ethernet networks that are not VPNs; fall back to the network interfaces.
        val fromNetworks = try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.allNetworks.asSequence().mapNotNull { network ->
                val capabilities = manager.getNetworkCapabilities(network) ?: return@mapNotNull null
                val localTransport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                // VPN networks are skipped even when they also report a Wi-Fi or Ethernet
                // transport.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || !localTransport) {
                    return@mapNotNull null
                }
                manager.getLinkProperties(network)?.linkAddresses
                    ?.asSequence()
                    ?.map { it.address }
                    ?.filterIsInstance<Inet4Address>()
                    ?.firstOrNull { it.isSiteLocalAddress }
                    ?.hostAddress
            }.firstOrNull()
        } catch (_: Exception) {
            null
        }
        if (fromNetworks != null) return fromNetworks
        return try {
            Collections.list(NetworkInterface.getNetworkInterfaces()).asSequence()
                .filter { it.isUp && !it.isLoopback && !it.isPointToPoint }
                .filterNot {
                    it.name.startsWith("tun") || it.name.startsWith("tap") ||
                        it.name.startsWith("wg")
                }
                .sortedBy { it.name }
                .flatMap { Collections.list(it.inetAddresses).asSequence() }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { it.isSiteLocalAddress }
                ?.hostAddress
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The body limits are compared with the `Content-Length` header in `handle`. The two internal
     * functions are pure and can be used without a server instance.
     */
    companion object {
        // Request body limits, by caller.
        private const val MAX_UNAUTH_BODY = 4 * 1024
        private const val MAX_INTEGRATION_BODY = 64 * 1024
        private const val MAX_PARENT_BODY = 24_000_000
        private const val MAX_DEVICE_BODY = 3_000_000

        /**
         * A device-only caller may use GET `/api/state` and nine POST paths: the quiz steps,
         * switching child and logging events. Everything else, including GET `/api/device`, needs
         * parent or integration access.
         */
        internal fun isDeviceRouteAllowed(method: String, path: String) =
            method == "GET" && path == "/api/state" ||
                method == "POST" && path in setOf(
                    "/api/children/switch",
                    "/api/quiz/start", "/api/quiz/answer", "/api/quiz/continue",
                    "/api/quiz/review", "/api/quiz/skip",
                    "/api/quiz/memorized", "/api/quiz/rate",
                    "/api/event"
                )

        // Value for Access-Control-Allow-Origin: "*" when no Origin is sent, the origin itself for
        // local and LAN hosts, otherwise null.
        internal fun allowedCorsOrigin(origin: String?): String? {
            // No `Origin` header means a non-browser or same-origin request, so "*" is returned.
            // The literal "null" origin sent by sandboxed or file pages is echoed as is.
            if (origin == null || origin.isBlank()) return "*"
            val value = origin.trim()
            if (value == "null") return "null"
            val uri = try {
                URI(value)
            } catch (_: Exception) {
                return null
            }
            val scheme = uri.scheme?.lowercase() ?: return null
            if (scheme != "http" && scheme != "https") return null
            if (uri.rawUserInfo != null || !uri.rawPath.isNullOrEmpty() && uri.rawPath != "/" ||
                uri.rawQuery != null || uri.rawFragment != null) return null
            // `URI.getHost` keeps the brackets of an IPv6 literal, so they are removed before
            // comparing with "::1".
            val host = uri.host?.lowercase()?.removeSurrounding("[", "]") ?: return null
            return value.takeIf {
                host == "localhost" || host == "127.0.0.1" || host == "::1" ||
                    host.endsWith(".local") || host.endsWith(".lan") ||
                    isPrivateIpv4Literal(host)
            }
        }

        private fun isPrivateIpv4Literal(host: String): Boolean {
            val parts = host.split('.')
            if (parts.size != 4) return false
            val octets = parts.map { part ->
                if (part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' }) return false
                part.toIntOrNull()?.takeIf { it in 0..255 } ?: return false
            }
            return octets[0] == 10 || octets[0] == 127 ||
                octets[0] == 192 && octets[1] == 168 ||
                octets[0] == 172 && octets[1] in 16..31 ||
                octets[0] == 169 && octets[1] == 254
        }
    }
}
