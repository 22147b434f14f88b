package id.garleria.android.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import id.garleria.android.data.local.entity.BranchEntity
import id.garleria.android.data.local.entity.MessageEntity
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlin.text.StringBuilder
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "SubscriberImplementation", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class BranchDao_Impl(
  __db: RoomDatabase,
) : BranchDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfBranchEntity: EntityInsertAdapter<BranchEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBranchEntity = object : EntityInsertAdapter<BranchEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `branches` (`id`,`chatId`,`title`,`status`,`progressPercent`,`createdBy`,`createdAt`,`totalMessagesCount`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BranchEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.chatId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.status)
        statement.bindLong(5, entity.progressPercent.toLong())
        statement.bindText(6, entity.createdBy)
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.totalMessagesCount.toLong())
      }
    }
  }

  public override suspend fun insertBranch(branch: BranchEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBranchEntity.insert(_connection, branch)
  }

  public override suspend fun updateBranchProgress(branchId: String, progress: Int) {
    val _sql: String = "UPDATE branches SET progressPercent = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, progress.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, branchId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getBranchesByChatId(chatId: String): Flow<List<BranchEntity>> {
    val _sql: String = "SELECT * FROM branches WHERE chatId = ? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("branches")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgressPercent: Int = getColumnIndexOrThrow(_stmt, "progressPercent")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTotalMessagesCount: Int = getColumnIndexOrThrow(_stmt, "totalMessagesCount")
        val _result: MutableList<BranchEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BranchEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgressPercent: Int
          _tmpProgressPercent = _stmt.getLong(_columnIndexOfProgressPercent).toInt()
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTotalMessagesCount: Int
          _tmpTotalMessagesCount = _stmt.getLong(_columnIndexOfTotalMessagesCount).toInt()
          _item = BranchEntity(_tmpId,_tmpChatId,_tmpTitle,_tmpStatus,_tmpProgressPercent,_tmpCreatedBy,_tmpCreatedAt,_tmpTotalMessagesCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getMessagesByBranchId(branchId: String): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE branchId = ? ORDER BY timestamp ASC"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, branchId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfBranchId: Int = getColumnIndexOrThrow(_stmt, "branchId")
        val _columnIndexOfIsMilestone: Int = getColumnIndexOrThrow(_stmt, "isMilestone")
        val _columnIndexOfIsMilestoneDone: Int = getColumnIndexOrThrow(_stmt, "isMilestoneDone")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpBranchId: String?
          if (_stmt.isNull(_columnIndexOfBranchId)) {
            _tmpBranchId = null
          } else {
            _tmpBranchId = _stmt.getText(_columnIndexOfBranchId)
          }
          val _tmpIsMilestone: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsMilestone).toInt()
          _tmpIsMilestone = _tmp != 0
          val _tmpIsMilestoneDone: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsMilestoneDone).toInt()
          _tmpIsMilestoneDone = _tmp_1 != 0
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpSenderId,_tmpSenderName,_tmpContent,_tmpTimestamp,_tmpBranchId,_tmpIsMilestone,_tmpIsMilestoneDone)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun linkMessagesToBranch(messageIds: List<String>, branchId: String?) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE messages SET branchId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = messageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (branchId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, branchId)
        }
        _argIndex = 2
        for (_item: String in messageIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun refreshBranchMessageCount(branchId: String) {
    val _sql: String = "UPDATE branches SET totalMessagesCount = (SELECT COUNT(*) FROM messages WHERE branchId = ?) WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, branchId)
        _argIndex = 2
        _stmt.bindText(_argIndex, branchId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
