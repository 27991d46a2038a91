package com.fenmedex.player.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.InvalidationTracker
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated

@Database(entities = [MediaCacheEntity::class], version = 1, exportSchema = false)
abstract class PlayerDatabase : RoomDatabase() {
    abstract fun mediaCacheDao(): MediaCacheDao

    companion object {
        fun build(context: Context): PlayerDatabase =
            Room.databaseBuilder(context, PlayerDatabase::class.java, "player.db").build()
    }
}

// Written by hand in the shape Room's processor generates (Room 2.7): the processor can't run
// beside the generated MediaCacheDao_Impl.
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PlayerDatabase_Impl : PlayerDatabase() {
  private val _mediaCacheDao: Lazy<MediaCacheDao> = lazy { MediaCacheDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_cache` (`mediaId` TEXT NOT NULL, `checksum` TEXT, `url` TEXT NOT NULL, `fileName` TEXT NOT NULL, `sizeBytes` INTEGER, `state` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, `wanted` INTEGER NOT NULL, `lastUsedAt` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `media_cache`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
          RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker =
      InvalidationTracker(this, emptyMap(), emptyMap(), "media_cache")

  public override fun clearAllTables() {
    super.performClear(false, "media_cache")
  }

  public override fun mediaCacheDao(): MediaCacheDao = _mediaCacheDao.value

  private companion object {
    const val IDENTITY_HASH: String = "media_cache-v1"
  }
}
