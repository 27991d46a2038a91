package com.fenmedex.player.media

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Extracts download-worthy media from a playback envelope.
 *
 * Collects each asset exactly once, in download priority order: zones (main zone first),
 * schedule overrides, the fallback zone, then the evergreen asset.
 *
 * - **Images / videos** — full asset files (download by media_id).
 * - **Creatives** — each asset listed inside the creative.
 *
 * A later occurrence of an already listed asset replaces its URL.
 */
object EnvelopeMedia {

    data class Wanted(
        val mediaId: String,
        val url: String,
        val checksum: String?,
        /** Declared size in bytes, when given. */
        val sizeBytes: Long?,
        /** Order the asset should be downloaded in (lower = higher priority). */
        val orderIndex: Int,
    )

    private val json = Json { ignoreUnknownKeys = true }

    fun parse(envelopeJson: String): List<Wanted> {
        // Input that isn't JSON, or whose root isn't an object, gives an empty list.
        val root = runCatching { json.parseToJsonElement(envelopeJson).jsonObject }.getOrNull()
            ?: return emptyList()

        // Ordered, de-duplicated by media_id (an asset can appear in several zones).
        val ordered = linkedMapOf<String, Wanted>()
        // Incremented only for new ids, so orderIndex runs 0, 1, 2, … in first-seen order with no
        // gaps.
        var idx = 0

        fun add(record: JsonObject) {
            // A missing or null media_id or url skips the record silently.
            val id = record["media_id"]?.jsonPrimitive?.contentOrNull ?: return
            val url = record["url"]?.jsonPrimitive?.contentOrNull ?: return
            if (id.isBlank() || url.isBlank()) return
            // First occurrence fixes priority + checksum; a later occurrence only replaces the URL.
            if (id !in ordered) {
                val checksum = record["checksum"]?.jsonPrimitive?.contentOrNull
                val size = record["size_bytes"]?.jsonPrimitive?.longOrNull
                ordered[id] = Wanted(id, url, checksum, size, idx++)
            } else {
                // Priority, checksum and size stay from the first occurrence. A checksum from the
                // later record is dropped even if it differs.
                ordered[id] = ordered.getValue(id).copy(url = url)
            }
        }

        fun collectZone(zone: JsonObject) {
            (zone["poster"] as? JsonObject)?.let { add(it) }
            val items = zone["items"] as? JsonArray ?: return
            for (el in items) {
                // A malformed item is skipped without stopping the rest of the zone.
                runCatching {
                    val item = el.jsonObject
                    // Unknown or missing kinds add nothing, but their companion zone is still
                    // collected.
                    when (item["kind"]?.jsonPrimitive?.contentOrNull) {
                        "image" -> add(item)
                        "video" -> add(item)
                        "creative" -> {
                            // Each asset of the creative is added on its own; a bad one is skipped.
                            item["assets"]?.jsonArray?.forEach { a ->
                                runCatching { add(a.jsonObject) }
                            }
                        }
                    }
                    (item["companion"] as? JsonObject)?.let { collectZone(it) }
                }
            }
        }

        // Schedule overrides pass no layout order, so they get main first, then the remaining keys
        // alphabetically.
        fun collectZoneMap(zones: JsonObject, layoutOrder: List<String> = emptyList()) {
            // Priority order: main zone first, then the rest in the layout's own zone order,
            // then anything left over alphabetically. Iterating the wire object directly would
            // give priority to whichever zone happens to serialise first.
            val ordered = mutableListOf<String>()
            if (zones.containsKey("main")) {
                ordered.add("main")
            }
            // Layout keys with no matching zone, and repeated keys, are ignored.
            layoutOrder.forEach { if (zones.containsKey(it) && it !in ordered) ordered.add(it) }
            // Plain string sort, so "Zone" comes before "aside".
            zones.keys.sorted().forEach { if (it !in ordered) ordered.add(it) }
            for (key in ordered) {
                (zones[key] as? JsonObject)?.let { collectZone(it) }
            }
        }

        // 1) Zones first, in the layout's zone order; zones it doesn't name follow alphabetically.
        val layoutOrder = runCatching {
            // Any malformed step here yields an empty order rather than failing the parse.
            root["layout"]
                ?.let { runCatching { it.jsonObject }.getOrNull() }
                ?.get("zones")
                ?.let { runCatching { it.jsonArray }.getOrNull() }
        }
            .getOrNull()
            ?.mapNotNull { runCatching { (it.jsonObject["key"] as? JsonPrimitive)?.contentOrNull }.getOrNull() }
            .orEmpty()
        runCatching { root["zones"]?.jsonObject }.getOrNull()?.let { collectZoneMap(it, layoutOrder) }

        // 2) Schedule overrides.
        runCatching { root["schedule"]?.jsonObject?.get("entries")?.jsonArray }
            .getOrNull()
            .orEmpty()
            .forEach { e ->
                (runCatching { e.jsonObject["zone_overrides"]?.jsonObject }.getOrNull())?.let { collectZoneMap(it) }
            }

        // 3) Fallback zone, then the evergreen asset (added last, so it replaces the URL of
        // an asset already listed).
        runCatching { root["fallback"]?.jsonObject }.getOrNull()?.let { collectZone(it) }
        runCatching { root["evergreen"]?.jsonObject }.getOrNull()?.let { add(it) }

        // A LinkedHashMap keeps insertion order, so the list is sorted by orderIndex.
        return ordered.values.toList()
    }

    /** True when both checksums normalize to the same value (two missing checksums also match). */
    fun checksumsMatch(a: String?, b: String?): Boolean =
        normalizeChecksum(a) == normalizeChecksum(b)

    /** Lower-case, trimmed, and strip a leading `sha256:` prefix for comparison; blank gives null. */
    fun normalizeChecksum(value: String?): String? =
        value?.trim()?.lowercase()?.removePrefix("sha256:").takeIf { !it.isNullOrBlank() }

    /**
     * File name for an asset: `<mediaId>.<ext>` from the URL path, else `<mediaId>.bin`.
     * Path separators in the id are replaced with `_` so the name stays a single path segment.
     */
    fun fileNameFor(mediaId: String, url: String): String {
        val base = singleSegment(mediaId)
        // Query and fragment are cut first, so "clip.mp4?v=2.1" yields "mp4", not "1".
        val path = url.substringBefore('?').substringBefore('#')
        val ext = path.substringAfterLast('/', "").substringAfterLast('.', "").lowercase()
        // Extensions must be 1–5 letters or digits. "photo.JPEG" gives "<id>.jpeg".
        return if (ext.isNotEmpty() && ext.length in 1..5 && ext.all { it.isLetterOrDigit() }) {
            "$base.$ext"
        } else {
            "$base.bin"
        }
    }

    private fun singleSegment(name: String): String =
        name.replace('/', '_').replace('\\', '_').replace('\u0000', '_')
}
