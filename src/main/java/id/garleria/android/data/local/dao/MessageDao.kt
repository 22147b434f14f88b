package id.garleria.android.data.local.dao

import androidx.room.Dao

/** DAO of the `messages` table; no code queries it yet (BranchDao reads messages by branch). */
@Dao
interface MessageDao
