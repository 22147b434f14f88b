/*
 * Defines the Room database over four entity tables and hands out one shared instance through a
 * double-checked lazy singleton. Callers fetch DAOs from that instance, and Room supplies the
 * concrete implementation when build() runs.
 */
package id.garleria.android.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import id.garleria.android.data.local.dao.BranchDao
import id.garleria.android.data.local.dao.ConversationDao
import id.garleria.android.data.local.dao.MessageDao
import id.garleria.android.data.local.dao.MomentDao
import id.garleria.android.data.local.entity.BranchEntity
import id.garleria.android.data.local.entity.ConversationEntity
import id.garleria.android.data.local.entity.MessageEntity
import id.garleria.android.data.local.entity.MomentEntity

/**
 * Room Database utama GarleRia+
 * Menyimpan: Conversations, Messages, Moments, dan Branches.
 */
@Database(
    entities = [
        BranchEntity::class,
        MessageEntity::class,
        MomentEntity::class,
        ConversationEntity::class
    ],
    version = 3,
    exportSchema = false
)
/**
 * The builder registers no migrations, so raising version requires adding them there, or Room
 * refuses to open an older on-disk database.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun branchDao(): BranchDao
    abstract fun momentDao(): MomentDao
    abstract fun messageDao(): MessageDao
    abstract fun conversationDao(): ConversationDao

    companion object {
        /**
         * Volatile makes the write done inside the lock visible to threads reading instance on the
         * unlocked fast path.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /** The app's one database, built from the application context on first use. */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Rechecking inside the lock stops two threads that both saw null from each
                // building a database; applicationContext avoids holding an Activity.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "garleria_database"
                ).build().also { instance = it }
            }
    }
}
