package id.garleria.android.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import id.garleria.android.data.local.entity.MessageEntity

/** DAO of the `messages` table; a chat message is stored when a task branch links it (BranchDao reads messages by branch). */
@Dao
interface MessageDao {
    /** A message already stored keeps its row, and with it its branch. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMessage(message: MessageEntity)
}
