package id.garleria.android.data.local.dao

import androidx.room.Dao

/** DAO of the `conversations` table; no code queries it yet. */
@Dao
interface ConversationDao
