/*
 * Stores images on disk under their SHA-256 content hash and passes them around as "/api/media/<64
 * hex>.<ext>" references instead of inline data. normalizeImageRef sends incoming data URLs
 * through saveDataUrl, which decodes, hashes and writes them. readMedia, toDataUrl and
 * inlineQuestionMedia go the other way, turning references back into bytes or data URLs. The only
 * shared state is the media directory, so pruneUnreferenced must get a referenced set that
 * collectMediaNamesFromJson built from every stored JSON text, or files still in use are deleted.
 */
package com.zalbetro.tv

import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 图片媒体落盘层：content 中只存 "/api/media/{64hex}.{ext}"。
 *
 * 文件名为纯内容 sha256，天然幂等；写盘采用 tmp + rename 替换。
 */
object MediaStore {
    const val PREFIX = "/api/media/"
    private val NAME_PATTERN = "^[0-9a-f]{64}\\.(webp|jpg|png|gif)$".toRegex()
    // 匹配 JSON 文本中的媒体引用，斜杠可能被转义为 "\/"
    private val JSON_REF_PATTERN = "(?:/|\\\\/)api(?:/|\\\\/)media(?:/|\\\\/)([0-9a-f]{64}\\.(?:webp|jpg|png|gif))".toRegex()

    fun isValidName(name: String): Boolean = NAME_PATTERN.matches(name)

    fun isMediaPath(value: String): Boolean {
        val s = value.trim()
        if (!s.startsWith(PREFIX)) return false
        return isValidName(s.substring(PREFIX.length))
    }

    // 优先 android.util.Base64，不可用时回退 java.util.Base64（去除空白后解码）。
    internal fun decodeBase64(raw: String): ByteArray {
        val trimmed = raw.trim()
        // Blank input fails with IllegalArgumentException here rather than decoding to an empty
        // array.
        require(trimmed.isNotEmpty()) { "图片数据为空" }
        return try {
            Base64.decode(trimmed, Base64.DEFAULT)
                ?: java.util.Base64.getDecoder().decode(trimmed.filterNot { it.isWhitespace() })
        } catch (e: IllegalArgumentException) {
            // Malformed Base64 is rethrown as is; only other failures of android.util.Base64 fall
            // back to the JVM decoder.
            throw e
        } catch (_: Throwable) {
            java.util.Base64.getDecoder().decode(trimmed.filterNot { it.isWhitespace() })
        }
    }

    // 优先 android.util.Base64.encodeToString，不可用时回退 java.util.Base64。
    // NO_WRAP 与 java.util.Base64 默认一致。
    internal fun encodeBase64(bytes: ByteArray): String {
        return try {
            Base64.encodeToString(bytes, Base64.NO_WRAP)
                ?: java.util.Base64.getEncoder().encodeToString(bytes)
        } catch (_: Throwable) {
            java.util.Base64.getEncoder().encodeToString(bytes)
        }
    }

    /** 解码 data URL 写盘，返回 "/api/media/{name}"；同内容幂等 */
    fun saveDataUrl(dir: File, dataUrl: String, maxDecodedBytes: Int = 2_000_000): String {
        val url = dataUrl.trim()
        val marker = url.indexOf(";base64,", ignoreCase = true)
        // A marker beyond index 11, the length of "data:image/", ensures a non-empty subtype; for
        // "data:image/png;base64,AAAA" the marker is 14 and the subtype is "png".
        require(url.startsWith("data:image/", ignoreCase = true) && marker > 11) { "图片格式不受支持" }
        val subtype = url.substring(11, marker).lowercase(Locale.US)
        val ext = when (subtype) {
            "webp" -> "webp"
            "png" -> "png"
            "jpg", "jpeg" -> "jpg"
            "gif" -> "gif"
            else -> throw IllegalArgumentException("不支持的图片格式：$subtype")
        }
        // Adding 8 skips the ";base64," marker itself.
        val bytes = decodeBase64(url.substring(marker + 8))
        require(bytes.isNotEmpty() && bytes.size <= maxDecodedBytes) { "图片大小超出限制" }
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // The 32-byte digest becomes 64 lowercase hex characters, so the name always passes
        // NAME_PATTERN. Identical bytes give the same name, but sent as png and as jpeg they give
        // two files.
        val name = digest.joinToString("") { "%02x".format(Locale.US, it) } + "." + ext
        // The second exists check covers mkdirs failing because the directory appeared in the
        // meantime.
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) throw IllegalStateException("无法创建媒体目录")
        val file = File(dir, name)
        // An existing file of the same length is taken as the same content without hashing it
        // again.
        if (!file.exists() || file.length() != bytes.size.toLong()) {
            // The random suffix keeps concurrent writers of the same image apart, and the ".tmp"
            // ending lets pruneUnreferenced sweep up leftovers.
            val tmp = File(dir, "$name.${UUID.randomUUID()}.tmp")
            try {
                tmp.outputStream().use { stream ->
                    stream.write(bytes)
                    try { stream.fd.sync() } catch (_: Exception) {}
                }
                // If the rename fails but a file of the right size is already there, it is
                // accepted. Otherwise the target is deleted, the rename is retried, and as a last
                // step the data is copied.
                if (!tmp.renameTo(file) && !(file.exists() && file.length() == bytes.size.toLong())) {
                    file.delete()
                    if (!tmp.renameTo(file)) tmp.copyTo(file, overwrite = true)
                }
            } finally {
                // After a successful rename the temp file is gone, so this only removes leftovers
                // from failed attempts.
                if (tmp.exists()) tmp.delete()
            }
        }
        return "$PREFIX$name"
    }

    /** 规范化导入的图片地址：已是媒体引用/合法 URL 原样返回，data URL 落盘 */
    fun normalizeImageRef(
        dir: File,
        raw: String,
        maxDataUrlLen: Int = 900_000,
        maxDecodedBytes: Int = 650_000,
        label: String = "配图"
    ): String {
        val value = raw.trim()
        if (value.isEmpty()) return ""
        // HTTP(S) URLs up to 2048 characters are kept as text and never downloaded.
        if (isMediaPath(value) || ((value.startsWith("https://") || value.startsWith("http://")) && value.length <= 2048)) {
            return value
        }
        require(value.startsWith("data:image/", ignoreCase = true) && value.length <= maxDataUrlLen) { "${label}地址无效" }
        return try {
            saveDataUrl(dir, value, maxDecodedBytes)
        } catch (_: IllegalArgumentException) {
            // Every validation error from saveDataUrl becomes one message with the label.
            // IllegalStateException from creating the directory still passes through.
            throw IllegalArgumentException("${label}地址无效")
        }
    }

    /** 读媒体文件：(bytes, mime)；名称非法/文件缺失返回 null（路径穿越防护：仅允许目录直属文件） */
    fun readMedia(dir: File, name: String): Pair<ByteArray, String>? {
        if (!isValidName(name)) return null
        val file = File(dir, name)
        if (!file.isFile) return null
        val canonicalDir = try { dir.canonicalFile } catch (_: Exception) { return null }
        val canonicalFile = try { file.canonicalFile } catch (_: Exception) { return null }
        // The name pattern already rules out separators. Comparing canonical paths also rejects a
        // file that resolves to somewhere outside dir.
        if (canonicalFile.parentFile != canonicalDir) return null
        val mime = when (name.substringAfterLast('.')) {
            "webp" -> "image/webp"
            "png" -> "image/png"
            "jpg" -> "image/jpeg"
            "gif" -> "image/gif"
            else -> return null
        }
        val bytes = try { canonicalFile.readBytes() } catch (_: Exception) { return null }
        return bytes to mime
    }

    /** 媒体引用转 data URL；非媒体引用原样返回，文件缺失返回空串 */
    fun toDataUrl(dir: File, ref: String): String {
        val trimmed = ref.trim()
        // A ref that is not a media reference is returned untrimmed.
        if (!isMediaPath(trimmed)) return ref
        val (bytes, mime) = readMedia(dir, trimmed.substring(PREFIX.length)) ?: return ""
        return "data:$mime;base64," + encodeBase64(bytes)
    }

    /** 题目对象的 image/images/optionImages 媒体引用转 data URL（复制后做，不污染原库） */
    fun inlineQuestionMedia(dir: File, item: JSONObject): JSONObject {
        // Serialising and parsing again gives a deep copy, so the caller's object stays unchanged.
        val copy = JSONObject(item.toString())
        val image = copy.optString("image")
        if (image.isNotEmpty()) copy.put("image", toDataUrl(dir, image))
        val images = copy.optJSONArray("images")
        if (images != null) {
            val converted = JSONArray()
            for (i in 0 until images.length()) {
                val ref = images.optString(i)
                // Empty entries and missing files are dropped, so "images" can get shorter.
                if (ref.isEmpty()) continue
                val url = toDataUrl(dir, ref)
                if (url.isNotEmpty()) converted.put(url)
            }
            copy.put("images", converted)
            // An empty "image" is filled from the first converted entry.
            if (copy.optString("image").isEmpty() && converted.length() > 0) copy.put("image", converted.getString(0))
        }
        val optionImages = copy.optJSONArray("optionImages")
        if (optionImages != null) {
            val converted = JSONArray()
            for (i in 0 until optionImages.length()) {
                val ref = optionImages.optString(i)
                // Every slot is kept, with "" for empty or missing ones, so indices still line up
                // with the options.
                converted.put(if (ref.isEmpty()) "" else toDataUrl(dir, ref))
            }
            copy.put("optionImages", converted)
        }
        return copy
    }

    /** 从 JSON 文本中收集所有 /api/media/ 引用的文件名。
     *  直接正则扫描原始文本，不做逐题语义遍历。 */
    fun collectMediaNamesFromJson(raw: String, out: MutableSet<String>) {
        // This cheap substring check skips the regex for texts that cannot hold a reference.
        if (raw.isEmpty() || !raw.contains("media")) return
        // Group 1 holds only the file name. The pattern also matches the "\/" escaping that
        // org.json writes.
        JSON_REF_PATTERN.findAll(raw).forEach { out.add(it.groupValues[1]) }
    }

    /** 删除未被引用的媒体文件，并清理超过 5 分钟的残留 .tmp 文件。
     *  返回删除的媒体文件数量。 */
    fun pruneUnreferenced(dir: File, referenced: Set<String>): Int {
        if (!dir.exists()) return 0
        val now = System.currentTimeMillis()
        var removed = 0
        // listFiles returns null when dir is not a directory or cannot be read.
        val files = dir.listFiles() ?: return 0
        for (file in files) {
            if (!file.isFile) continue
            val name = file.name
            // Only content-hash names can be deleted here. Temp names end in ".tmp" and never
            // match the pattern.
            if (isValidName(name) && !referenced.contains(name)) {
                if (file.delete()) removed++
            } else if (name.endsWith(".tmp") && now - file.lastModified() > 5 * 60 * 1000) {
                file.delete()
            }
        }
        return removed
    }
}
