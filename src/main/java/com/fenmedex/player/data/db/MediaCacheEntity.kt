package com.fenmedex.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One media asset the envelope named: where it comes from, its file and its download state. */
@Entity(tableName = "media_cache")
data class MediaCacheEntity(
    @PrimaryKey val mediaId: String,
    val checksum: String?,
    val url: String,
    val fileName: String,
    val sizeBytes: Long?,
    /** PENDING, DOWNLOADING, READY or FAILED. */
    val state: String,
    val orderIndex: Int,
    /** False once the envelope no longer names the asset: it may be evicted. */
    val wanted: Boolean,
    val lastUsedAt: Long,
    val retryCount: Int,
)
