/*
 * Keeps a list of question-bank index sources, made of one built-in entry plus user-added ones
 * stored in LocalStore as JSON, and downloads their contents over HTTP. sources puts the official
 * entry in front of the stored items, and addSource and removeSource rewrite the stored list
 * through persist before returning a fresh sources list. market fetches each source and merges
 * their banks, dropping repeated bank URLs. Every download goes through fetchText, which may try a
 * Gitee mirror and remembers which host answered. download checks each hop with validate, follows
 * redirects itself and caps the body size.
 */
package com.zalbetro.tv

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object BankMarket {
    const val DEFAULT_INDEX = "https://cdn.jsdelivr.net/gh/example-user/ZalbeTro-banks@main/index.json"
    private const val STORE_KEY = "bank_market_sources"
    /**
     * Body size cap in bytes, enforced while download reads the stream.
     */
    private const val MAX_BYTES = 20_000_000
    // Remembers whether the Gitee mirror answered the last successful download.
    @Volatile private var mirrorFirst = false

    /**
     * The stored value is an object whose "items" array holds user-added sources; a missing key or
     * array yields an empty array, while a malformed stored string makes JSONObject throw.
     */
    private fun saved(store: LocalStore): JSONArray {
        val root = JSONObject(store.get(STORE_KEY, "{}"))
        return root.optJSONArray("items") ?: JSONArray()
    }

    @Throws(JSONException::class)
    fun sources(store: LocalStore): JSONArray {
        val sources = JSONArray()
        // The official entry is built here on every call and never stored, so removeSource cannot
        // drop it.
        sources.put(JSONObject()
            .put("name", "官方题库")
            .put("url", DEFAULT_INDEX)
            .put("official", true))
        val items = saved(store)
        for (i in 0 until items.length()) {
            sources.put(items.getJSONObject(i))
        }
        return sources
    }

    @Throws(JSONException::class)
    private fun persist(store: LocalStore, items: JSONArray) {
        store.set(STORE_KEY, JSONObject().put("items", items).toString())
    }

    @Throws(MalformedURLException::class, JSONException::class)
    fun addSource(store: LocalStore, name: String, url: String): JSONObject {
        val normalized = validate(url).toString()
        // A blank name falls back to the URL host, then to a fixed label, and the result is cut to
        // 40 characters.
        val title = name.trim().ifEmpty { URL(normalized).host ?: "自定义题库源" }.take(40)
        val items = saved(store)
        // Duplicates are checked against the normalized URL of every source, the official one
        // included, by exact string comparison.
        val current = sources(store)
        for (i in 0 until current.length()) {
            if (current.getJSONObject(i).optString("url") == normalized) {
                throw IllegalArgumentException("这个地址已经添加过了")
            }
        }
        // Only saved items count toward the limit, so with 20 saved the full list holds 21
        // sources.
        if (items.length() >= 20) throw IllegalArgumentException("最多添加 20 个题库源")
        items.put(JSONObject().put("name", title).put("url", normalized))
        persist(store, items)
        return JSONObject().put("sources", sources(store))
    }

    @Throws(JSONException::class)
    fun removeSource(store: LocalStore, url: String): JSONObject {
        // Only stored items are matched, by exact URL after trimming the argument; an unknown URL
        // leaves the list unchanged but it is still rewritten.
        val target = url.trim()
        val next = JSONArray()
        val items = saved(store)
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            if (item.optString("url") != target) next.put(item)
        }
        persist(store, next)
        return JSONObject().put("sources", sources(store))
    }

    fun market(store: LocalStore): JSONObject {
        val banks = JSONArray()
        val failed = JSONArray()
        val seen = HashSet<String>()
        val sources = sources(store)
        // A source that fails to download or parse is recorded in failed with its name, and the
        // loop moves on to the next source.
        for (i in 0 until sources.length()) {
            val source = sources.getJSONObject(i)
            val name = source.optString("name")
            try {
                val json = JSONObject(fetchText(source.getString("url")))
                // Either a "banks" or an "items" array is accepted; neither gives no banks and no
                // error.
                val list = json.optJSONArray("banks") ?: json.optJSONArray("items") ?: JSONArray()
                for (j in 0 until list.length()) {
                    val bank = list.optJSONObject(j) ?: continue
                    val key = bank.optString("url").trim()
                    // Banks without a url are skipped, and for a repeated url only the first
                    // source's entry is kept.
                    if (key.isEmpty() || !seen.add(key)) continue
                    // The entry is copied so that adding "source" leaves the parsed list
                    // untouched.
                    banks.put(JSONObject(bank.toString()).put("source", name))
                }
            } catch (error: Exception) {
                failed.put(JSONObject().put("source", name).put("message", error.message ?: "拉取失败"))
            }
        }
        return JSONObject().put("sources", sources).put("banks", banks).put("failed", failed)
    }

    fun json(url: String): Any {
        val raw = fetchText(url)
        return try {
            // A leading "[" after whitespace selects JSONArray; anything else must parse as an
            // object.
            if (raw.trimStart().startsWith("[")) JSONArray(raw) else JSONObject(raw)
        } catch (_: Exception) {
            throw IllegalArgumentException("这个地址返回的不是题库 JSON")
        }
    }

    @Throws(MalformedURLException::class)
    internal fun validate(raw: String): URL {
        val url = URL(raw.trim())
        if (url.userInfo != null) throw IllegalArgumentException("地址里不能带用户名密码")
        // The length limit is applied to the parsed URL's string form.
        if (url.toString().length > 2048) throw IllegalArgumentException("地址太长")
        if (url.protocol == "https") return url
        // Plain http passes only when isLocal accepts the host.
        if (url.protocol == "http" && isLocal(url.host)) return url
        throw IllegalArgumentException("公网地址必须用 https；局域网地址可以用 http")
    }

    private fun isLocal(host: String): Boolean {
        if (host.equals("localhost", true) || host.endsWith(".local") || host.endsWith(".lan")) return true
        return try {
            // This resolves the name, and one loopback, site-local or link-local address is
            // enough; a lookup failure counts as not local.
            InetAddress.getAllByName(host).any { it.isLoopbackAddress || it.isSiteLocalAddress || it.isLinkLocalAddress }
        } catch (_: Exception) {
            false
        }
    }

    // Maps a jsDelivr or raw GitHub URL of the official bank repository to its Gitee mirror.
    internal fun giteeMirror(url: String): String? {
        // For example ".../gh/<owner/repo>@main/<path>" or a raw GitHub
        // ".../<owner/repo>/main/<path>" becomes the Gitee "<owner/repo>/raw/main/<path>"; other
        // URLs give null.
        val m = Regex("^https://(?:cdn\\.jsdelivr\\.net/gh|raw\\.githubusercontent\\.com)/(example-user/ZalbeTro-banks)(?:@main|/main)/(.+)$").find(url) ?: return null
        return "https://gitee.com/" + m.groupValues[1] + "/raw/main/" + m.groupValues[2]
    }

    internal fun fetchText(rawUrl: String): String {
        val primary = rawUrl.trim()
        val mirror = giteeMirror(primary)
        // Without a mirror only the primary is tried; otherwise whichever host last succeeded goes
        // first.
        val candidates = if (mirror == null) listOf(primary)
            else if (mirrorFirst) listOf(mirror, primary)
            else listOf(primary, mirror)
        var lastError: Exception? = null
        for (candidate in candidates) {
            try {
                val text = download(candidate)
                // Set on every success, so a primary success switches the order back to primary
                // first.
                mirrorFirst = candidate == mirror
                return text
            } catch (error: Exception) {
                lastError = error
            }
        }
        // Only the last candidate's error message reaches the caller.
        throw IllegalArgumentException(lastError?.message ?: "下载失败")
    }

    private fun download(rawUrl: String): String {
        var url = validate(rawUrl)
        // Six passes allow the first request plus five redirects; a redirect on the sixth pass
        // throws.
        repeat(6) {
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 8_000
                conn.readTimeout = 15_000
                // Redirects are followed by hand so each Location is resolved against the current
                // URL and passed through validate, keeping the https and local-host rules on every
                // hop.
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("User-Agent", "ZalbeTro/${BuildConfig.VERSION_NAME}")
                val code = conn.responseCode
                // A redirect without a Location header falls through to the status check below and
                // fails there.
                if (code in listOf(301, 302, 303, 307, 308)) {
                    if (it >= 5) throw IllegalArgumentException("重定向次数过多")
                    val location = conn.getHeaderField("Location")
                    if (location != null) {
                        url = validate(URL(url, location).toString())
                        return@repeat
                    }
                }
                if (code !in 200..299) throw IllegalArgumentException("服务器返回 HTTP $code")
                val output = conn.inputStream.use { input ->
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(16_384)
                    while (true) {
                        val count = input.read(chunk)
                        if (count < 0) break
                        buffer.write(chunk, 0, count)
                        // The check runs after each chunk, so up to one chunk past the limit may
                        // be read before this throws.
                        if (buffer.size() > MAX_BYTES) throw IllegalArgumentException("题库文件超过 20 MB")
                    }
                    buffer.toString("UTF-8")
                }
                // A leading byte-order mark is removed before trimming so the JSON parsers see the
                // text itself.
                return output.removePrefix("\uFEFF").trim()
            } catch (error: IllegalArgumentException) {
                throw error
            } catch (error: Exception) {
                throw IllegalArgumentException("下载失败：${error.message ?: error.javaClass.simpleName}")
            } finally {
                // Runs on return, on throw and on a redirect continuation alike, so each pass
                // closes its own connection.
                conn.disconnect()
            }
        }
        throw IllegalArgumentException("重定向次数过多")
    }
}
