/*
 * Caches moments in `cached_moments`. Moments are written in bulk or one at a time, and read
 * newest first either once or as a Flow. They are dropped by expiry, where a moment whose
 * expiresAt equals currentTime is kept because the test is strictly less-than, or all at once.
 */
package id.garleria.android.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import id.garleria.android.data.local.entity.MomentEntity
import kotlinx.coroutines.flow.Flow

/** Moments cached in `cached_moments`; [MomentDao_Impl] is its hand-kept Room implementation. */
@Dao
interface MomentDao {
    /**
     * A row with a conflicting key is replaced, so a refetched moment overwrites its cached copy.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMoments(moments: List<MomentEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMoment(moment: MomentEntity)

    @Query("SELECT * FROM cached_moments ORDER BY timestamp DESC")
    fun getAllMomentsFlow(): Flow<List<MomentEntity>>

    /**
     * A one-time snapshot in the same order as getAllMomentsFlow.
     */
    @Query("SELECT * FROM cached_moments ORDER BY timestamp DESC")
    suspend fun getAllMoments(): List<MomentEntity>

    @Query("SELECT COUNT(*) FROM cached_moments")
    suspend fun getCount(): Int

    /** Returns how many rows were deleted. */
    @Query("DELETE FROM cached_moments WHERE expiresAt < :currentTime")
    suspend fun purgeExpiredMoments(currentTime: Long): Int

    /**
     * Empties the cache regardless of expiry.
     */
    @Query("DELETE FROM cached_moments")
    suspend fun clearAll()
}
