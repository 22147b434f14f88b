package id.garleria.android.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import id.garleria.android.data.local.entity.MomentEntity
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "SubscriberImplementation", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MomentDao_Impl(
  __db: RoomDatabase,
) : MomentDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMomentEntity: EntityInsertAdapter<MomentEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMomentEntity = object : EntityInsertAdapter<MomentEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `cached_moments` (`id`,`authorId`,`authorName`,`authorAvatar`,`content`,`mediaUrl`,`timestamp`,`expiresAt`,`latitude`,`longitude`,`location`,`isRealPicCamera`,`likesCount`,`isLikedByMe`,`isRepost`,`originalPostId`,`repostedBy`,`repostComment`,`originalAuthorName`,`originalLatitude`,`originalLongitude`,`compressedSizeKb`,`compressionRatio`,`isClientCompressed`,`authorIsVerifiedNik`,`trustScore`,`reportCount`,`isDownrankedByBeam`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MomentEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.authorId)
        statement.bindText(3, entity.authorName)
        val _tmpAuthorAvatar: String? = entity.authorAvatar
        if (_tmpAuthorAvatar == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAuthorAvatar)
        }
        statement.bindText(5, entity.content)
        val _tmpMediaUrl: String? = entity.mediaUrl
        if (_tmpMediaUrl == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpMediaUrl)
        }
        statement.bindLong(7, entity.timestamp)
        statement.bindLong(8, entity.expiresAt)
        statement.bindDouble(9, entity.latitude)
        statement.bindDouble(10, entity.longitude)
        val _tmpLocation: String? = entity.location
        if (_tmpLocation == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLocation)
        }
        statement.bindLong(12, if (entity.isRealPicCamera) 1L else 0L)
        statement.bindLong(13, entity.likesCount.toLong())
        statement.bindLong(14, if (entity.isLikedByMe) 1L else 0L)
        statement.bindLong(15, if (entity.isRepost) 1L else 0L)
        val _tmpOriginalPostId: String? = entity.originalPostId
        if (_tmpOriginalPostId == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpOriginalPostId)
        }
        val _tmpRepostedBy: String? = entity.repostedBy
        if (_tmpRepostedBy == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpRepostedBy)
        }
        val _tmpRepostComment: String? = entity.repostComment
        if (_tmpRepostComment == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpRepostComment)
        }
        val _tmpOriginalAuthorName: String? = entity.originalAuthorName
        if (_tmpOriginalAuthorName == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpOriginalAuthorName)
        }
        val _tmpOriginalLatitude: Double? = entity.originalLatitude
        if (_tmpOriginalLatitude == null) {
          statement.bindNull(20)
        } else {
          statement.bindDouble(20, _tmpOriginalLatitude)
        }
        val _tmpOriginalLongitude: Double? = entity.originalLongitude
        if (_tmpOriginalLongitude == null) {
          statement.bindNull(21)
        } else {
          statement.bindDouble(21, _tmpOriginalLongitude)
        }
        statement.bindLong(22, entity.compressedSizeKb.toLong())
        statement.bindLong(23, entity.compressionRatio.toLong())
        val _tmp: Int = if (entity.isClientCompressed) 1 else 0
        statement.bindLong(24, _tmp.toLong())
        val _tmp_1: Int = if (entity.authorIsVerifiedNik) 1 else 0
        statement.bindLong(25, _tmp_1.toLong())
        statement.bindLong(26, entity.trustScore.toLong())
        statement.bindLong(27, entity.reportCount.toLong())
        val _tmp_2: Int = if (entity.isDownrankedByBeam) 1 else 0
        statement.bindLong(28, _tmp_2.toLong())
      }
    }
  }

  public override suspend fun insertMoments(moments: List<MomentEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMomentEntity.insert(_connection, moments)
  }

  public override suspend fun insertMoment(moment: MomentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMomentEntity.insert(_connection, moment)
  }

  public override fun getAllMomentsFlow(): Flow<List<MomentEntity>> {
    val _sql: String = "SELECT * FROM cached_moments ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("cached_moments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt, "authorId")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfAuthorAvatar: Int = getColumnIndexOrThrow(_stmt, "authorAvatar")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfIsRealPicCamera: Int = getColumnIndexOrThrow(_stmt, "isRealPicCamera")
        val _columnIndexOfLikesCount: Int = getColumnIndexOrThrow(_stmt, "likesCount")
        val _columnIndexOfIsLikedByMe: Int = getColumnIndexOrThrow(_stmt, "isLikedByMe")
        val _columnIndexOfIsRepost: Int = getColumnIndexOrThrow(_stmt, "isRepost")
        val _columnIndexOfOriginalPostId: Int = getColumnIndexOrThrow(_stmt, "originalPostId")
        val _columnIndexOfRepostedBy: Int = getColumnIndexOrThrow(_stmt, "repostedBy")
        val _columnIndexOfRepostComment: Int = getColumnIndexOrThrow(_stmt, "repostComment")
        val _columnIndexOfOriginalAuthorName: Int = getColumnIndexOrThrow(_stmt, "originalAuthorName")
        val _columnIndexOfOriginalLatitude: Int = getColumnIndexOrThrow(_stmt, "originalLatitude")
        val _columnIndexOfOriginalLongitude: Int = getColumnIndexOrThrow(_stmt, "originalLongitude")
        val _columnIndexOfCompressedSizeKb: Int = getColumnIndexOrThrow(_stmt, "compressedSizeKb")
        val _columnIndexOfCompressionRatio: Int = getColumnIndexOrThrow(_stmt, "compressionRatio")
        val _columnIndexOfIsClientCompressed: Int = getColumnIndexOrThrow(_stmt, "isClientCompressed")
        val _columnIndexOfAuthorIsVerifiedNik: Int = getColumnIndexOrThrow(_stmt, "authorIsVerifiedNik")
        val _columnIndexOfTrustScore: Int = getColumnIndexOrThrow(_stmt, "trustScore")
        val _columnIndexOfReportCount: Int = getColumnIndexOrThrow(_stmt, "reportCount")
        val _columnIndexOfIsDownrankedByBeam: Int = getColumnIndexOrThrow(_stmt, "isDownrankedByBeam")
        val _result: MutableList<MomentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MomentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAuthorId: String
          _tmpAuthorId = _stmt.getText(_columnIndexOfAuthorId)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpAuthorAvatar: String?
          if (_stmt.isNull(_columnIndexOfAuthorAvatar)) {
            _tmpAuthorAvatar = null
          } else {
            _tmpAuthorAvatar = _stmt.getText(_columnIndexOfAuthorAvatar)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpMediaUrl: String?
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _tmpMediaUrl = null
          } else {
            _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpLocation: String?
          if (_stmt.isNull(_columnIndexOfLocation)) {
            _tmpLocation = null
          } else {
            _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          }
          val _tmpIsRealPicCamera: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRealPicCamera).toInt()
          _tmpIsRealPicCamera = _tmp != 0
          val _tmpLikesCount: Int
          _tmpLikesCount = _stmt.getLong(_columnIndexOfLikesCount).toInt()
          val _tmpIsLikedByMe: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLikedByMe).toInt()
          _tmpIsLikedByMe = _tmp_1 != 0
          val _tmpIsRepost: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsRepost).toInt()
          _tmpIsRepost = _tmp_2 != 0
          val _tmpOriginalPostId: String?
          if (_stmt.isNull(_columnIndexOfOriginalPostId)) {
            _tmpOriginalPostId = null
          } else {
            _tmpOriginalPostId = _stmt.getText(_columnIndexOfOriginalPostId)
          }
          val _tmpRepostedBy: String?
          if (_stmt.isNull(_columnIndexOfRepostedBy)) {
            _tmpRepostedBy = null
          } else {
            _tmpRepostedBy = _stmt.getText(_columnIndexOfRepostedBy)
          }
          val _tmpRepostComment: String?
          if (_stmt.isNull(_columnIndexOfRepostComment)) {
            _tmpRepostComment = null
          } else {
            _tmpRepostComment = _stmt.getText(_columnIndexOfRepostComment)
          }
          val _tmpOriginalAuthorName: String?
          if (_stmt.isNull(_columnIndexOfOriginalAuthorName)) {
            _tmpOriginalAuthorName = null
          } else {
            _tmpOriginalAuthorName = _stmt.getText(_columnIndexOfOriginalAuthorName)
          }
          val _tmpOriginalLatitude: Double?
          if (_stmt.isNull(_columnIndexOfOriginalLatitude)) {
            _tmpOriginalLatitude = null
          } else {
            _tmpOriginalLatitude = _stmt.getDouble(_columnIndexOfOriginalLatitude)
          }
          val _tmpOriginalLongitude: Double?
          if (_stmt.isNull(_columnIndexOfOriginalLongitude)) {
            _tmpOriginalLongitude = null
          } else {
            _tmpOriginalLongitude = _stmt.getDouble(_columnIndexOfOriginalLongitude)
          }
          val _tmpCompressedSizeKb: Int
          _tmpCompressedSizeKb = _stmt.getLong(_columnIndexOfCompressedSizeKb).toInt()
          val _tmpCompressionRatio: Int
          _tmpCompressionRatio = _stmt.getLong(_columnIndexOfCompressionRatio).toInt()
          val _tmpIsClientCompressed: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsClientCompressed).toInt()
          _tmpIsClientCompressed = _tmp_3 != 0
          val _tmpAuthorIsVerifiedNik: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAuthorIsVerifiedNik).toInt()
          _tmpAuthorIsVerifiedNik = _tmp_4 != 0
          val _tmpTrustScore: Int
          _tmpTrustScore = _stmt.getLong(_columnIndexOfTrustScore).toInt()
          val _tmpReportCount: Int
          _tmpReportCount = _stmt.getLong(_columnIndexOfReportCount).toInt()
          val _tmpIsDownrankedByBeam: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDownrankedByBeam).toInt()
          _tmpIsDownrankedByBeam = _tmp_5 != 0
          _item = MomentEntity(_tmpId,_tmpAuthorId,_tmpAuthorName,_tmpAuthorAvatar,_tmpContent,_tmpMediaUrl,_tmpTimestamp,_tmpExpiresAt,_tmpLatitude,_tmpLongitude,_tmpLocation,_tmpIsRealPicCamera,_tmpLikesCount,_tmpIsLikedByMe,_tmpIsRepost,_tmpOriginalPostId,_tmpRepostedBy,_tmpRepostComment,_tmpOriginalAuthorName,_tmpOriginalLatitude,_tmpOriginalLongitude,_tmpCompressedSizeKb,_tmpCompressionRatio,_tmpIsClientCompressed,_tmpAuthorIsVerifiedNik,_tmpTrustScore,_tmpReportCount,_tmpIsDownrankedByBeam)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllMoments(): List<MomentEntity> {
    val _sql: String = "SELECT * FROM cached_moments ORDER BY timestamp DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt, "authorId")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfAuthorAvatar: Int = getColumnIndexOrThrow(_stmt, "authorAvatar")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfIsRealPicCamera: Int = getColumnIndexOrThrow(_stmt, "isRealPicCamera")
        val _columnIndexOfLikesCount: Int = getColumnIndexOrThrow(_stmt, "likesCount")
        val _columnIndexOfIsLikedByMe: Int = getColumnIndexOrThrow(_stmt, "isLikedByMe")
        val _columnIndexOfIsRepost: Int = getColumnIndexOrThrow(_stmt, "isRepost")
        val _columnIndexOfOriginalPostId: Int = getColumnIndexOrThrow(_stmt, "originalPostId")
        val _columnIndexOfRepostedBy: Int = getColumnIndexOrThrow(_stmt, "repostedBy")
        val _columnIndexOfRepostComment: Int = getColumnIndexOrThrow(_stmt, "repostComment")
        val _columnIndexOfOriginalAuthorName: Int = getColumnIndexOrThrow(_stmt, "originalAuthorName")
        val _columnIndexOfOriginalLatitude: Int = getColumnIndexOrThrow(_stmt, "originalLatitude")
        val _columnIndexOfOriginalLongitude: Int = getColumnIndexOrThrow(_stmt, "originalLongitude")
        val _columnIndexOfCompressedSizeKb: Int = getColumnIndexOrThrow(_stmt, "compressedSizeKb")
        val _columnIndexOfCompressionRatio: Int = getColumnIndexOrThrow(_stmt, "compressionRatio")
        val _columnIndexOfIsClientCompressed: Int = getColumnIndexOrThrow(_stmt, "isClientCompressed")
        val _columnIndexOfAuthorIsVerifiedNik: Int = getColumnIndexOrThrow(_stmt, "authorIsVerifiedNik")
        val _columnIndexOfTrustScore: Int = getColumnIndexOrThrow(_stmt, "trustScore")
        val _columnIndexOfReportCount: Int = getColumnIndexOrThrow(_stmt, "reportCount")
        val _columnIndexOfIsDownrankedByBeam: Int = getColumnIndexOrThrow(_stmt, "isDownrankedByBeam")
        val _result: MutableList<MomentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MomentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAuthorId: String
          _tmpAuthorId = _stmt.getText(_columnIndexOfAuthorId)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpAuthorAvatar: String?
          if (_stmt.isNull(_columnIndexOfAuthorAvatar)) {
            _tmpAuthorAvatar = null
          } else {
            _tmpAuthorAvatar = _stmt.getText(_columnIndexOfAuthorAvatar)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpMediaUrl: String?
          if (_stmt.isNull(_columnIndexOfMediaUrl)) {
            _tmpMediaUrl = null
          } else {
            _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpLocation: String?
          if (_stmt.isNull(_columnIndexOfLocation)) {
            _tmpLocation = null
          } else {
            _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          }
          val _tmpIsRealPicCamera: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRealPicCamera).toInt()
          _tmpIsRealPicCamera = _tmp != 0
          val _tmpLikesCount: Int
          _tmpLikesCount = _stmt.getLong(_columnIndexOfLikesCount).toInt()
          val _tmpIsLikedByMe: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLikedByMe).toInt()
          _tmpIsLikedByMe = _tmp_1 != 0
          val _tmpIsRepost: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsRepost).toInt()
          _tmpIsRepost = _tmp_2 != 0
          val _tmpOriginalPostId: String?
          if (_stmt.isNull(_columnIndexOfOriginalPostId)) {
            _tmpOriginalPostId = null
          } else {
            _tmpOriginalPostId = _stmt.getText(_columnIndexOfOriginalPostId)
          }
          val _tmpRepostedBy: String?
          if (_stmt.isNull(_columnIndexOfRepostedBy)) {
            _tmpRepostedBy = null
          } else {
            _tmpRepostedBy = _stmt.getText(_columnIndexOfRepostedBy)
          }
          val _tmpRepostComment: String?
          if (_stmt.isNull(_columnIndexOfRepostComment)) {
            _tmpRepostComment = null
          } else {
            _tmpRepostComment = _stmt.getText(_columnIndexOfRepostComment)
          }
          val _tmpOriginalAuthorName: String?
          if (_stmt.isNull(_columnIndexOfOriginalAuthorName)) {
            _tmpOriginalAuthorName = null
          } else {
            _tmpOriginalAuthorName = _stmt.getText(_columnIndexOfOriginalAuthorName)
          }
          val _tmpOriginalLatitude: Double?
          if (_stmt.isNull(_columnIndexOfOriginalLatitude)) {
            _tmpOriginalLatitude = null
          } else {
            _tmpOriginalLatitude = _stmt.getDouble(_columnIndexOfOriginalLatitude)
          }
          val _tmpOriginalLongitude: Double?
          if (_stmt.isNull(_columnIndexOfOriginalLongitude)) {
            _tmpOriginalLongitude = null
          } else {
            _tmpOriginalLongitude = _stmt.getDouble(_columnIndexOfOriginalLongitude)
          }
          val _tmpCompressedSizeKb: Int
          _tmpCompressedSizeKb = _stmt.getLong(_columnIndexOfCompressedSizeKb).toInt()
          val _tmpCompressionRatio: Int
          _tmpCompressionRatio = _stmt.getLong(_columnIndexOfCompressionRatio).toInt()
          val _tmpIsClientCompressed: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsClientCompressed).toInt()
          _tmpIsClientCompressed = _tmp_3 != 0
          val _tmpAuthorIsVerifiedNik: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAuthorIsVerifiedNik).toInt()
          _tmpAuthorIsVerifiedNik = _tmp_4 != 0
          val _tmpTrustScore: Int
          _tmpTrustScore = _stmt.getLong(_columnIndexOfTrustScore).toInt()
          val _tmpReportCount: Int
          _tmpReportCount = _stmt.getLong(_columnIndexOfReportCount).toInt()
          val _tmpIsDownrankedByBeam: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDownrankedByBeam).toInt()
          _tmpIsDownrankedByBeam = _tmp_5 != 0
          _item = MomentEntity(_tmpId,_tmpAuthorId,_tmpAuthorName,_tmpAuthorAvatar,_tmpContent,_tmpMediaUrl,_tmpTimestamp,_tmpExpiresAt,_tmpLatitude,_tmpLongitude,_tmpLocation,_tmpIsRealPicCamera,_tmpLikesCount,_tmpIsLikedByMe,_tmpIsRepost,_tmpOriginalPostId,_tmpRepostedBy,_tmpRepostComment,_tmpOriginalAuthorName,_tmpOriginalLatitude,_tmpOriginalLongitude,_tmpCompressedSizeKb,_tmpCompressionRatio,_tmpIsClientCompressed,_tmpAuthorIsVerifiedNik,_tmpTrustScore,_tmpReportCount,_tmpIsDownrankedByBeam)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM cached_moments"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun purgeExpiredMoments(currentTime: Long): Int {
    val _sql: String = "DELETE FROM cached_moments WHERE expiresAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, currentTime)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM cached_moments"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
