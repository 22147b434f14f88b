/*
 * Enumerates three fixed member commitment options, whose declared order sets each constant's
 * ordinal.
 */
package id.garleria.android.data.model

enum class MemberCommitment { FOLLOW_ADMIN, SEVEN_DAYS, CUSTOM }
