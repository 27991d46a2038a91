package com.fenmedex.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MediaCacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: MediaCacheEntity)

    @Query("SELECT * FROM media_cache WHERE mediaId = :mediaId")
    fun getBlocking(mediaId: String): MediaCacheEntity?

    @Query("SELECT * FROM media_cache WHERE mediaId = :mediaId")
    suspend fun get(mediaId: String): MediaCacheEntity?

    @Query("SELECT * FROM media_cache")
    suspend fun all(): List<MediaCacheEntity>

    @Query("SELECT * FROM media_cache WHERE wanted = 1 AND state = 'PENDING' ORDER BY orderIndex ASC LIMIT 1")
    suspend fun nextPending(): MediaCacheEntity?

    @Query("SELECT * FROM media_cache WHERE wanted = 0 AND state != 'DOWNLOADING' ORDER BY lastUsedAt ASC")
    suspend fun evictionCandidates(): List<MediaCacheEntity>

    @Query("SELECT COUNT(*) FROM media_cache WHERE wanted = 1 AND state = 'READY'")
    fun countReadyBlocking(): Int

    @Query("SELECT COUNT(*) FROM media_cache WHERE wanted = 1 AND state IN ('PENDING','DOWNLOADING')")
    fun countPendingBlocking(): Int

    @Query("SELECT COUNT(*) FROM media_cache WHERE wanted = 1 AND state = 'FAILED'")
    fun countFailedBlocking(): Int

    @Query("UPDATE media_cache SET state = :state WHERE mediaId = :mediaId")
    suspend fun setState(mediaId: String, state: String)

    @Query("UPDATE media_cache SET state = :state, retryCount = :retryCount WHERE mediaId = :mediaId")
    suspend fun setStateAndRetries(mediaId: String, state: String, retryCount: Int)

    @Query("UPDATE media_cache SET lastUsedAt = :at WHERE mediaId = :mediaId")
    fun touchBlocking(mediaId: String, at: Long)

    @Query("UPDATE media_cache SET wanted = 0 WHERE mediaId NOT IN (:mediaIds)")
    suspend fun unwantExcept(mediaIds: List<String>)

    @Query("DELETE FROM media_cache WHERE mediaId = :mediaId")
    suspend fun delete(mediaId: String)

    @Query("DELETE FROM media_cache")
    suspend fun clearAll()
}
