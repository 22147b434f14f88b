package id.garleria.android.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import id.garleria.android.data.local.entity.MessageEntity
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "SubscriberImplementation", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `messages` (`id`,`conversationId`,`senderId`,`senderName`,`content`,`timestamp`,`branchId`,`isMilestone`,`isMilestoneDone`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, entity.senderId)
        statement.bindText(4, entity.senderName)
        statement.bindText(5, entity.content)
        statement.bindLong(6, entity.timestamp)
        val _tmpBranchId: String? = entity.branchId
        if (_tmpBranchId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpBranchId)
        }
        statement.bindLong(8, if (entity.isMilestone) 1L else 0L)
        statement.bindLong(9, if (entity.isMilestoneDone) 1L else 0L)
      }
    }
  }

  public override suspend fun insertMessage(message: MessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, message)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
