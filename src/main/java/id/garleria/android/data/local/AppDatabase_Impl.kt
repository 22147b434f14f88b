package id.garleria.android.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import id.garleria.android.data.local.dao.BranchDao
import id.garleria.android.data.local.dao.BranchDao_Impl
import id.garleria.android.data.local.dao.ConversationDao
import id.garleria.android.data.local.dao.ConversationDao_Impl
import id.garleria.android.data.local.dao.MessageDao
import id.garleria.android.data.local.dao.MessageDao_Impl
import id.garleria.android.data.local.dao.MomentDao
import id.garleria.android.data.local.dao.MomentDao_Impl
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _branchDao: Lazy<BranchDao> = lazy {
    BranchDao_Impl(this)
  }

  private val _momentDao: Lazy<MomentDao> = lazy {
    MomentDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _conversationDao: Lazy<ConversationDao> = lazy {
    ConversationDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "50cbdaf024ecc94c0484f41d8930ba9b", "b4519c067a5dab1d45d50ab935b36378") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `branches` (`id` TEXT NOT NULL, `chatId` TEXT NOT NULL, `title` TEXT NOT NULL, `status` TEXT NOT NULL, `progressPercent` INTEGER NOT NULL, `createdBy` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `totalMessagesCount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `senderName` TEXT NOT NULL, `content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `branchId` TEXT, `isMilestone` INTEGER NOT NULL, `isMilestoneDone` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_moments` (`id` TEXT NOT NULL, `authorId` TEXT NOT NULL, `authorName` TEXT NOT NULL, `authorAvatar` TEXT, `content` TEXT NOT NULL, `mediaUrl` TEXT, `timestamp` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `location` TEXT, `isRealPicCamera` INTEGER NOT NULL, `likesCount` INTEGER NOT NULL, `isLikedByMe` INTEGER NOT NULL, `isRepost` INTEGER NOT NULL, `originalPostId` TEXT, `repostedBy` TEXT, `repostComment` TEXT, `originalAuthorName` TEXT, `originalLatitude` REAL, `originalLongitude` REAL, `compressedSizeKb` INTEGER NOT NULL, `compressionRatio` INTEGER NOT NULL, `isClientCompressed` INTEGER NOT NULL, `authorIsVerifiedNik` INTEGER NOT NULL, `trustScore` INTEGER NOT NULL, `reportCount` INTEGER NOT NULL, `isDownrankedByBeam` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `avatarUrl` TEXT NOT NULL, `lastMessage` TEXT NOT NULL, `lastMessageTime` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `isGroup` INTEGER NOT NULL, `isTeam` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '50cbdaf024ecc94c0484f41d8930ba9b')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `branches`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_moments`")
        connection.execSQL("DROP TABLE IF EXISTS `conversations`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsBranches: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBranches.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBranches.put("chatId", TableInfo.Column("chatId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBranches.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBranches.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBranches.put("progressPercent", TableInfo.Column("progressPercent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBranches.put("createdBy", TableInfo.Column("createdBy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBranches.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBranches.put("totalMessagesCount", TableInfo.Column("totalMessagesCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBranches: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBranches: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBranches: TableInfo = TableInfo("branches", _columnsBranches, _foreignKeysBranches,
            _indicesBranches)
        val _existingBranches: TableInfo = read(connection, "branches")
        if (!_infoBranches.equals(_existingBranches)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |branches(id.garleria.android.data.local.entity.BranchEntity).
              | Expected:
              |""".trimMargin() + _infoBranches + """
              |
              | Found:
              |""".trimMargin() + _existingBranches)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("conversationId", TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("senderId", TableInfo.Column("senderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("senderName", TableInfo.Column("senderName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("branchId", TableInfo.Column("branchId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isMilestone", TableInfo.Column("isMilestone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isMilestoneDone", TableInfo.Column("isMilestoneDone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(id.garleria.android.data.local.entity.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsCachedMoments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedMoments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("authorId", TableInfo.Column("authorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("authorName", TableInfo.Column("authorName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("authorAvatar", TableInfo.Column("authorAvatar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("mediaUrl", TableInfo.Column("mediaUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("location", TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("isRealPicCamera", TableInfo.Column("isRealPicCamera", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("likesCount", TableInfo.Column("likesCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("isLikedByMe", TableInfo.Column("isLikedByMe", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("isRepost", TableInfo.Column("isRepost", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("originalPostId", TableInfo.Column("originalPostId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("repostedBy", TableInfo.Column("repostedBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("repostComment", TableInfo.Column("repostComment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("originalAuthorName", TableInfo.Column("originalAuthorName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("originalLatitude", TableInfo.Column("originalLatitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("originalLongitude", TableInfo.Column("originalLongitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("compressedSizeKb", TableInfo.Column("compressedSizeKb", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("compressionRatio", TableInfo.Column("compressionRatio", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("isClientCompressed", TableInfo.Column("isClientCompressed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("authorIsVerifiedNik", TableInfo.Column("authorIsVerifiedNik", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("trustScore", TableInfo.Column("trustScore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("reportCount", TableInfo.Column("reportCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedMoments.put("isDownrankedByBeam", TableInfo.Column("isDownrankedByBeam", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedMoments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedMoments: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedMoments: TableInfo = TableInfo("cached_moments", _columnsCachedMoments,
            _foreignKeysCachedMoments, _indicesCachedMoments)
        val _existingCachedMoments: TableInfo = read(connection, "cached_moments")
        if (!_infoCachedMoments.equals(_existingCachedMoments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_moments(id.garleria.android.data.local.entity.MomentEntity).
              | Expected:
              |""".trimMargin() + _infoCachedMoments + """
              |
              | Found:
              |""".trimMargin() + _existingCachedMoments)
        }
        val _columnsConversations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConversations.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("avatarUrl", TableInfo.Column("avatarUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastMessage", TableInfo.Column("lastMessage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastMessageTime", TableInfo.Column("lastMessageTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("unreadCount", TableInfo.Column("unreadCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("isGroup", TableInfo.Column("isGroup", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("isTeam", TableInfo.Column("isTeam", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConversations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConversations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConversations: TableInfo = TableInfo("conversations", _columnsConversations,
            _foreignKeysConversations, _indicesConversations)
        val _existingConversations: TableInfo = read(connection, "conversations")
        if (!_infoConversations.equals(_existingConversations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |conversations(id.garleria.android.data.local.entity.ConversationEntity).
              | Expected:
              |""".trimMargin() + _infoConversations + """
              |
              | Found:
              |""".trimMargin() + _existingConversations)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "branches", "messages",
        "cached_moments", "conversations")
  }

  public override fun clearAllTables() {
    super.performClear(false, "branches", "messages", "cached_moments", "conversations")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(BranchDao::class, BranchDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MomentDao::class, MomentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ConversationDao::class, ConversationDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun branchDao(): BranchDao = _branchDao.value

  public override fun momentDao(): MomentDao = _momentDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun conversationDao(): ConversationDao = _conversationDao.value
}
